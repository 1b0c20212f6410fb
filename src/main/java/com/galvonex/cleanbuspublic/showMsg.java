/*
 * Fetches the push records of one device from the server's AppPushRecord handler, using the client
 * from HttpsUtils, and turns the XML answer into replyrecord objects through msgXMLHandler. The
 * result list starts empty and is replaced only by a parse that runs to its end.
 */
package com.galvonex.cleanbuspublic;

import android.content.Context;
import android.util.Log;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the device's push records (推播紀錄). Blocking network call: it returns an empty list on
 * any failure, never null.
 */
public class showMsg {

    public List<replyrecord> ReadShowMsg(Context context, String deviceID, String website_name) {
        List<replyrecord> list = new ArrayList<replyrecord>();
        OkHttpClient trustedClient = HttpsUtils.getTrustedOkHttpClient(context);
        try {
            // The device ID is URL-encoded as UTF-8 so spaces and non-ASCII characters survive in
            // the query; website_name is used as given, so it must carry the scheme and any path
            // prefix, or building the request throws and the catch returns the empty list.
            String url = website_name + "/xml/AppPushRecord.ashx?device=" + URLEncoder.encode(deviceID, "UTF-8");
            Request http_request = new Request.Builder()
                    .url(url.trim())
                    .header("User-Agent", "Mozilla/5.0 (Android)")
                    .build();
            // try-with-resources closes the response and its body even when parsing throws.
            try (Response response = trustedClient.newCall(http_request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    InputStream inputStream = response.body().byteStream();
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    // External general and parameter entities are switched off, so the parser does
                    // not load other documents named in the XML.
                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    XMLReader xr = spf.newSAXParser().getXMLReader();
                    msgXMLHandler myHandler = new msgXMLHandler();
                    xr.setContentHandler(myHandler);
                    xr.parse(new InputSource(inputStream));
                    // Only reached when parse returns normally; a parse error goes to the catch
                    // and leaves the empty list.
                    list = myHandler.getParsedData();
                } else {
                    // Any non-2xx code is logged and the empty list is returned.
                    Log.e("API_ERROR", "ReadShowMsg failed code: " + response.code());
                }
            }
        } catch (Exception exception) {
            Log.e("API_ERROR", "ReadShowMsg Exception: " + exception.toString());
        }
        return list;
    }
}
