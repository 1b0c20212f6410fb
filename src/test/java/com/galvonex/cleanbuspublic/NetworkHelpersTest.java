package com.galvonex.cleanbuspublic;

import static org.junit.Assert.*;


import java.util.List;
import java.util.StringJoiner;

import okhttp3.Request;
import okhttp3.Response;
import okio.NioSystemFileSystemExternalSyntheticApiModelOutline0;

import org.junit.Test;

import stubserver.StubServer;

public class NetworkHelpersTest extends AppTestSupport {

    private String stoppedServer() {
        StubServer other = StubServer.start();
        other.stop();
        return other.websiteName();
    }

    @Test
    public void certificateFetchReturnsThePageBodyOrNullOnFailure() {
        SSLSelfSender sender = new SSLSelfSender();
        String body = sender.send(app, server.websiteName() + "/app/usedoc_android.htm");
        assertTrue(body.startsWith("<!DOCTYPE html>") && body.contains("<h1>使用說明</h1>"));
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
    public void platformHelpersMakeACloseGuardAndAJoiner() {
        assertNotNull(NioSystemFileSystemExternalSyntheticApiModelOutline0.newCloseGuard());
        StringJoiner joiner = NioSystemFileSystemExternalSyntheticApiModelOutline0.newStringJoiner(",", "[", "]");
        assertEquals("[]", joiner.toString());
        assertEquals("[a,b]", joiner.add("a").add("b").toString());
    }

    @Test
    public void failedServerAnswerLeavesAnEmptyPushRecordList() {
        List<replyrecord> notFound = new showMsg().ReadShowMsg(app, "x", server.websiteName() + "/missing");
        assertNotNull(notFound);
        assertTrue(notFound.isEmpty());
        List<replyrecord> down = new showMsg().ReadShowMsg(app, "x", stoppedServer());
        assertNotNull(down);
        assertTrue(down.isEmpty());
    }
}
