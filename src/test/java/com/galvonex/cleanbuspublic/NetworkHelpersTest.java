/*
 * Tests of the network helpers against the stub server: SSLSelfSender returns a page body or null,
 * the client from HttpsUtils fetches pages but refuses a certificate for another host name, a
 * platform helper builds a CloseGuard and a StringJoiner, and ReadShowMsg returns an empty list
 * when the server fails or is down.
 */
package com.galvonex.cleanbuspublic;

import static org.junit.Assert.*;


import java.net.InetAddress;
import java.util.List;
import java.util.StringJoiner;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.NioSystemFileSystemExternalSyntheticApiModelOutline0;

import org.junit.Test;

import stubserver.StubServer;

public class NetworkHelpersTest extends AppTestSupport {

    private String stoppedServer() {
        // Starting and then stopping a second server gives an address that nothing listens on.
        StubServer other = StubServer.start();
        other.stop();
        return other.websiteName();
    }

    @Test
    public void certificateFetchReturnsThePageBodyOrNullOnFailure() {
        SSLSelfSender sender = new SSLSelfSender();
        String body = sender.send(app, server.websiteName() + "/app/usedoc_android.htm");
        assertTrue(body.startsWith("<!DOCTYPE html>") && body.contains("<h1>使用說明</h1>"));
        // A missing page and a stopped server both give null, not an exception.
        assertNull(sender.send(app, server.websiteName() + "/app/missing.htm"));
        assertNull(sender.send(app, stoppedServer() + "/app/usedoc_android.htm"));
    }

    @Test
    public void trustedClientFetchesFromTheServer() throws Exception {
        Request request = new Request.Builder().url(server.websiteName() + "/app/usedoc_android.htm").build();
        try (Response response = HttpsUtils.getTrustedOkHttpClient(app).newCall(request).execute()) {
            assertEquals(200, response.code());
            assertTrue(response.body().string().contains("<h1>使用說明</h1>"));
        }
    }

    @Test
    public void trustedClientRefusesAServerWhoseCertificateNamesAnotherHost() {
        OkHttpClient client = HttpsUtils.getTrustedOkHttpClient(app).newBuilder()
                .dns(host -> List.of(InetAddress.getByName("127.0.0.1"))).build();
        Request request = new Request.Builder().url("https://cleanbus.test:" + server.port() + "/MIS/subsystem/app/usedoc_android.htm").build();
        assertThrows(SSLPeerUnverifiedException.class, () -> client.newCall(request).execute());
    }

    @Test
    public void platformHelpersMakeACloseGuardAndAJoiner() {
        assertNotNull(NioSystemFileSystemExternalSyntheticApiModelOutline0.newCloseGuard());
        StringJoiner joiner = NioSystemFileSystemExternalSyntheticApiModelOutline0.newStringJoiner(",", "[", "]");
        // With no elements the joiner shows just the prefix and suffix.
        assertEquals("[]", joiner.toString());
        assertEquals("[a,b]", joiner.add("a").add("b").toString());
    }

    @Test
    public void failedServerAnswerLeavesAnEmptyPushRecordList() {
        // An unknown path gives a non-success code, while the stopped server makes the call throw;
        // both paths end in an empty, non-null list.
        List<replyrecord> notFound = new showMsg().ReadShowMsg(app, "x", server.websiteName() + "/missing");
        assertNotNull(notFound);
        assertTrue(notFound.isEmpty());
        List<replyrecord> down = new showMsg().ReadShowMsg(app, "x", stoppedServer());
        assertNotNull(down);
        assertTrue(down.isEmpty());
    }
}
