/*
 * Performs an HTTPS GET whose server certificate is checked against the one CA certificate bundled
 * in the app assets as bstruck.crt, not the system trust list. send first calls prepareSelfSign,
 * which builds a fresh KeyStore holding only that CA and an SSLContext trusting it. send then
 * opens the connection with that context's socket factory and returns the response body as trimmed
 * UTF-8 text. Failures are logged with printStackTrace and reported by returning null.
 */
package com.galvonex.cleanbuspublic;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLSelfSender 
{
	 /**
	  * Set by each prepareSelfSign call; send checks it afterwards because it can be non-null even
	  * when building the SSLContext failed.
	  */
	 KeyStore trustStore = null; 

		/**
		@Description : 發送請求並擷取結果
		@param httpUrl 請求網址
		@return request 回傳結果
		*/
		public String send(Context c , String httpUrl)  
		{
			String request = null;
			// prepare self sign cert
			SSLContext ctx = prepareSelfSign(c);
			
			if(trustStore == null || ctx == null)
				return null;
		
			// send https request
			URL url = null;
			try {
				url = new URL(httpUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} 
			if(url == null) return null;
			HttpsURLConnection con = null;
			try {
				con = (HttpsURLConnection) url.openConnection();
				con.setSSLSocketFactory(ctx.getSocketFactory());

				InputStream in = con.getInputStream();
				if(in != null)
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// Reads the body in 256-byte chunks until read returns -1, so the whole
					// response is gathered before decoding; for example, 600 bytes arrive as reads
					// of 256, 256 and 88 when the stream fills each buffer.
					byte[] buf = new byte[256];
					for(;;)
					{
						int n = in.read(buf);
						if(n == -1) break;
						out.write(buf, 0, n);
					}
					in.close(); in = null;
					out.close();
					request = new String(out.toByteArray(), "UTF-8").trim();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			return request;
		}

		/**
		@Description : 佈署CA憑證(bstruck.crt)
		*/
		public SSLContext prepareSelfSign(Context c)
		{
			try {
				trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
			if(trustStore == null)return null;
			InputStream inCA= null;
			SSLContext ctx = null;
			try {
				// create a CertificateFactory, with self sign CA
				inCA = c.getAssets().open("bstruck.crt");
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				Certificate ca = cf.generateCertificate(
						new BufferedInputStream(inCA));
				
				// initialize a new keystore
				trustStore.load(null, null);
				// insert CA
				trustStore.setCertificateEntry("ca", ca);
				
				// init TrustManagerFactory
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(trustStore);
				
				// creating an SSLContext object with tmf
				ctx = SSLContext.getInstance("TLS");
				// Null key managers mean no client certificate is presented, and a null
				// SecureRandom lets the provider pick its default source.
				ctx.init(null, tmf.getTrustManagers(), null);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} finally {
				if(inCA != null) try { inCA.close(); } catch (IOException e) {}
			}
			return ctx;
		}

}
