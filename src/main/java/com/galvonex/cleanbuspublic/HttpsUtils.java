/*
 * Builds one shared OkHttpClient whose TLS trust store holds only the certificate read from the
 * raw resource R.raw.bstruck. Server chains are therefore accepted only when they lead to that
 * certificate, and host names are still checked by OkHttp's default verifier. The built client is
 * cached in a static field and reused on later calls. If any loading step throws, the error is
 * logged and a default OkHttpClient is returned without being cached.
 */
package com.galvonex.cleanbuspublic;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class HttpsUtils {
    private static OkHttpClient mClient;
    public static OkHttpClient getTrustedOkHttpClient(Context context) {
        // 如果已經初始化過，直接回傳
        if (mClient != null) return mClient;
        try {
            // 1. 加載 R.raw.bstruck 證書
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = context.getResources().openRawResource(R.raw.bstruck);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close(); // 確保流關閉
            }
            // 2. 建立 KeyStore 並放入證書
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null stream and password creates an empty store; a KeyStore must be
            // loaded before setCertificateEntry can be called.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            // 3. 初始化 TrustManagerFactory
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The factory's trust managers now trust only the single "ca" entry, not the
            // platform's default certificate authorities.
            tmf.init(keyStore);
            // 4. 建立 SSLContext
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // makes the context use its default source.
            sslContext.init(null, tmf.getTrustManagers(), null);
            // 5. 建立並設定單例 OkHttpClient
            mClient = new OkHttpClient.Builder()
                    // 這裡使用 sslContext 的 SocketFactory
                    .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0])
                    // Hostname 由 OkHttp 預設的驗證器檢查
                    .build();
            return mClient;

        } catch (Exception e) {
            // mClient stays null on this path, so the next call repeats the whole load instead of
            // reusing the fallback client.
            Log.e("SSL_UTILS_ERROR", "無法加載憑證: " + e.toString());
        }
        // 失敗時回傳一個普通的 Client
        return new OkHttpClient();
    }
}
