/*
 * Drives DWEAICallback against a local LoopbackServer. EaiExample.startHost gets the server's URL
 * once per class, and before each test EaiExample.receiveRequest builds the request header map
 * that decentralization reads. Each test queues replies by path with server.answer and reads what
 * arrived with server.take. The tests cover execute posting std_data to the EAI callback path,
 * decentralization posting to the caller's URL, LMC logging of each outcome, error statuses and a
 * retry after a connection reset.
 */
package com.drarenor.app.eai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.service.DWEAIFasyncTaskResult;
import com.drarenor.gateway.fuse.exception.DWServerErrorException;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DWEAICallbackTest {

    /**
     * One server serves the whole class. Answers are queued and requests recorded per path.
     */
    private static LoopbackServer server;
    /**
     * Rebuilt before each test, because some tests add callback URLs to it.
     */
    private Map<String, Object> requestHeader;

    @BeforeClass
    public static void startHost() throws Exception {
        server = new LoopbackServer();
        EaiExample.startHost(server.url());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Before
    public void receiveRequest() {
        requestHeader = EaiExample.receiveRequest(server.url());
    }

    @Test
    public void executePostsStdDataToEaiServerAndReturnsItsAnswer() throws Exception {
        // The reply carries digi-message Base64-encoded, and the expected answer headers hold the
        // decoded text.
        String message = Base64.getEncoder().encodeToString("處理完成".getBytes(StandardCharsets.UTF_8));
        // The trailing arguments are header name and value pairs. "x-other" is sent but is missing
        // from the expected map, so only digi-message and digi-reqid are handed back.
        server.answer(EaiExample.CALLBACK_PATH, 200, "{\"code\":\"000\"}", "digi-message", message, "digi-reqid", "req-9", "x-other", "1");
        // Going by the assertions below, "100" becomes digi-srvcode, "req-9" becomes digi-reqid,
        // "E1", "S1" and "failed" fill std_data.execution, and the map becomes std_data.parameter.
        DWEAICallback callback = new DWEAICallback("100", "req-9", "E1", "S1", "failed", Collections.singletonMap("order", "A-1"));
        callback.setDigiDatakey("key-1");
        Map<String, String> custom = new HashMap<>();
        custom.put("tenant", "t1");
        // "tenant" goes out as digi-tenant, while "digi-ver" already has the prefix and is sent
        // unchanged.
        custom.put("digi-ver", "2");
        callback.setCustomHeader(custom);
        // The callback header "mode" goes out as digi-callback-mode.
        callback.setCustomCallbackHeader(Collections.singletonMap("mode", "m"));

        Map<String, Object> answer = callback.execute();

        Map<String, Object> headers = new HashMap<>();
        headers.put("digi-message", "處理完成");
        headers.put("digi-reqid", "req-9");
        // Map equality is exact, so any extra handed-back header fails this.
        assertEquals(headers, answer.get("headers"));
        assertEquals("{\"code\":\"000\"}", answer.get("messageBody"));
        assertEquals(200, answer.get("eai-response-http-status"));

        LoopbackServer.Request request = server.take(EaiExample.CALLBACK_PATH);
        assertEquals("100", request.headers.get("digi-srvcode"));
        assertEquals("req-9", request.headers.get("digi-reqid"));
        assertEquals("key-1", request.headers.get("digi-datakey"));
        assertEquals("1.0.0", request.headers.get("digi-srvver"));
        // Only the token's presence is checked, not its value.
        assertFalse(request.headers.get("security-token").isEmpty());
        assertEquals("t1", request.headers.get("digi-tenant"));
        assertEquals("2", request.headers.get("digi-ver"));
        assertEquals("m", request.headers.get("digi-callback-mode"));
        JSONObject stdData = new JSONObject(request.body).getJSONObject("std_data");
        assertEquals("E1", stdData.getJSONObject("execution").getString("code"));
        assertEquals("S1", stdData.getJSONObject("execution").getString("sql_code"));
        assertEquals("failed", stdData.getJSONObject("execution").getString("description"));
        assertEquals("A-1", stdData.getJSONObject("parameter").getString("order"));
    }

    @Test
    public void decentralizationPostsToCallersUrlWithForwardedHeaders() throws Exception {
        server.answer(EaiExample.CALLER_PATH, 200, "{\"received\":true}");
        DWEAIFasyncTaskResult taskResult = new DWEAIFasyncTaskResult("0", "", "done", Collections.singletonMap("order", "A-1"));

        // The logging flag is true only in the LMC test, which is the one test that reads
        // LMC_PATH.
        Map<String, Object> answer = new DWEAICallback("req-1", taskResult).decentralization(requestHeader, false);

        assertEquals("{\"received\":true}", answer.get("messageBody"));
        LoopbackServer.Request request = server.take(EaiExample.CALLER_PATH);
        assertEquals(DigiSrvcode.success.value(), request.headers.get("digi-srvcode"));
        assertEquals("1.0.0", request.headers.get("digi-srvver"));
        assertEquals("order.done", request.headers.get("digi-callback-callback"));
        assertEquals("tenant-1", request.headers.get("routerkey"));
        // Expected under DWEAIAttachAppAuthProperties' default header name, which
        // attachCallbackAppAuthInfo uses when a token is set.
        assertEquals("example-app-token", request.headers.get("digi-app-token"));
        // digi-host and security-token from the incoming request are not forwarded to the caller.
        assertFalse(request.headers.containsKey("digi-host"));
        assertFalse(request.headers.containsKey("security-token"));
        assertEquals("done", new JSONObject(request.body).getJSONObject("std_data").getJSONObject("execution").getString("description"));

        // the service-name URL wins over the plain callback URL
        requestHeader.put("digi-callback-servicenameurl", server.url() + "/by-name/callback");
        new DWEAICallback("req-1", taskResult).decentralization(requestHeader, false);
        assertNotNull(server.take("/by-name/callback"));
    }

    @Test
    public void replyWithoutBodyIsHandedBackWithItsStatus() throws Exception {
        server.answer(EaiExample.CALLER_PATH, 204, "");

        Map<String, Object> answer = new DWEAICallback("000", "req-1", "0", "", "done", new HashMap<>()).decentralization(requestHeader, false);

        assertEquals(204, answer.get("eai-response-http-status"));
        assertEquals("", answer.get("messageBody"));
        assertNotNull(server.take(EaiExample.CALLER_PATH));
    }

    @Test
    public void lmcLogsEachCallbackOutcome() throws Exception {
        server.answer(EaiExample.CALLER_PATH, 200, "{\"received\":true}");
        // Each logged call posts two LMC records in order: "callback" with the request, then
        // "callbackRtn" with its outcome.
        new DWEAICallback("000", "req-1", "0", "", "done", new HashMap<>()).decentralization(requestHeader, true);
        JSONObject callback = new JSONObject(server.take(EaiExample.LMC_PATH).body);
        assertEquals("callback", callback.getString("eventId"));
        assertEquals("tenant-1", callback.getString("tenantId"));
        assertEquals("WMS", callback.getJSONObject("content").getJSONObject("requestHeader").getJSONObject("digi-service").getString("prod"));
        assertEquals("done", callback.getJSONObject("content").getJSONObject("body").getJSONObject("std_data").getJSONObject("execution").getString("description"));
        JSONObject returned = new JSONObject(server.take(EaiExample.LMC_PATH).body);
        assertEquals("callbackRtn", returned.getString("eventId"));
        // Status 0 marks a call that got a reply, whose HTTP status is logged alongside it.
        assertEquals(0, returned.getInt("status"));
        assertEquals(200, returned.getJSONObject("content").getInt("httpStatus"));
        assertTrue(returned.getJSONObject("content").getJSONObject("body").getBoolean("received"));

        // a non-200 answer is logged with its raw text and handed back
        server.answer(EaiExample.CALLER_PATH, 500, "oops");
        Map<String, Object> answer = new DWEAICallback("000", "req-1", "0", "", "done", new HashMap<>()).decentralization(requestHeader, true);
        assertEquals(500, answer.get("eai-response-http-status"));
        // The first record here is the "callback" one; only the outcome that follows is checked.
        server.take(EaiExample.LMC_PATH);
        returned = new JSONObject(server.take(EaiExample.LMC_PATH).body);
        assertEquals(500, returned.getJSONObject("content").getInt("httpStatus"));
        assertEquals("oops", returned.getJSONObject("content").getString("body"));

        // a failed call is logged with status 1 and raised
        int closedPort;
        // Binding to port 0 picks a free port, and closing the socket leaves it unbound, so the
        // next connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // This test sets no service-name URL, so the callback goes to this plain callback URL.
        requestHeader.put("digi-callback-url", "http://127.0.0.1:" + closedPort + "/callback");
        try {
            new DWEAICallback("000", "req-1", "0", "", "done", new HashMap<>()).decentralization(requestHeader, true);
            fail("a refused connection must raise");
        } catch (DWRuntimeException expected) {
        }
        server.take(EaiExample.LMC_PATH);
        returned = new JSONObject(server.take(EaiExample.LMC_PATH).body);
        assertEquals(1, returned.getInt("status"));
        // The logged error text comes from the failed connection attempt.
        assertTrue(returned.getJSONObject("content").getString("errorMessage").contains("Connect"));
    }

    @Test
    public void overloadedServerRaisesServerError() throws Exception {
        // A 429 is raised as a server error instead of being returned.
        server.answer(EaiExample.CALLBACK_PATH, 429, "too many");
        try {
            new DWEAICallback("000", "req-1", "0", "", "done", new HashMap<>()).execute();
            fail("429 must raise");
        } catch (DWRuntimeException e) {
            // The cause carries the reply's status and raw body.
            DWServerErrorException cause = (DWServerErrorException) e.getCause();
            assertEquals(429, cause.getResponseStatusCode());
            assertEquals("too many", cause.getResponseBody());
        }
        // The refused request still reached the server once.
        server.take(EaiExample.CALLBACK_PATH);
    }

    @Test
    public void connectionResetIsRetried() throws Exception {
        server.answer(EaiExample.CALLBACK_PATH, 200, "{\"code\":\"000\"}");
        // The first connection is reset, so the two takes show the failed attempt and the retry
        // that got the 200.
        server.resetNext(1);

        Map<String, Object> answer = new DWEAICallback("000", "req-1", "0", "", "done", new HashMap<>()).execute();

        assertEquals(200, answer.get("eai-response-http-status"));
        assertNotNull(server.take(EaiExample.CALLBACK_PATH));
        assertNotNull(server.take(EaiExample.CALLBACK_PATH));
    }
}
