/*
 * Builds DAP callback log records from the request set up by EaiExample.receiveRequest and checks
 * their serialized JSON. The first test checks the request and service parts, the state code and
 * priority chosen for each record type, result and exception, and the compressed body. Other tests
 * cover a plain-text parameter, posting a record to its log URL with the PtxId from Log4j's
 * ThreadContext, and CompressUtil's round trips.
 */
package com.drarenor.app.log;

import static org.junit.Assert.assertEquals;

import com.drarenor.app.eai.DigiSrvcode;
import com.drarenor.app.eai.EaiExample;
import com.drarenor.app.eai.LoopbackServer;
import com.drarenor.app.log.dto.DapLogDto;
import com.drarenor.app.log.service.DapLogService;
import com.drarenor.app.service.DWEAIResult;
import com.drarenor.gateway.fuse.exception.DWServerErrorException;

import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.ThreadContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DapLogTest {

    /**
     * Serializes the record and returns the first entry of its logs array, where the state code,
     * priority, headers and body sit.
     */
    private static JSONObject logItem(DapLogDto dto) {
        return new JSONObject(JsonUtil.toString(dto)).getJSONArray("logs").getJSONObject(0);
    }

    @Test
    public void callbackLogRecordCarriesStateCodeAndCompressedBody() {
        Map<String, Object> header = EaiExample.receiveRequest("http://127.0.0.1:1");
        DWEAIResult result = new DWEAIResult("0", "", "done", Collections.singletonMap("order", "A-1"));

        // A null type with a plain result yields state 0EA and priority 3, with the whole result
        // compressed into the body as std_data.
        DapLogDto dto = DapLogUtils.getDapCallbackLog(null, result, header);
        JSONObject record = new JSONObject(JsonUtil.toString(dto));
        assertEquals("req-1", dto.getReq_id());
        assertEquals("ERP", record.getJSONObject("request").getString("ap_name"));
        assertEquals("tenant-1", record.getJSONObject("request").getString("ap_user"));
        assertEquals("WMS", record.getJSONObject("service").getString("ap_name"));
        assertEquals("order.done", record.getJSONObject("service").getString("service_name"));
        JSONObject item = logItem(dto);
        assertEquals("0EA", item.getString("state_code"));
        assertEquals("3", item.getString("log_display_priority"));
        assertEquals("tenant-1", item.getJSONObject("headers").getString("routerkey"));
        assertEquals("A-1", new JSONObject(CompressUtil.uncompress(item.getString("body")))
                .getJSONObject("std_data").getJSONObject("parameter").getString("order"));

        // The same type with a failure srvcode turns 0EA into 0EB.
        result.setDigiSrvcode(DigiSrvcode.failure);
        assertEquals("0EB", logItem(DapLogUtils.getDapCallbackLog(DapLogUtils.TYPE_CB_SERVICE_PROVIDER_REQUEST, result, header)).getString("state_code"));

        // With no result and a 504 server error the state is 322, the priority 4, and the error
        // message becomes the body.
        JSONObject timeout = logItem(DapLogUtils.getDapCallbackLog(DapLogUtils.TYPE_CB_SERVICE_PROVIDER_REQUEST, null, header,
                new DWServerErrorException(504, "gateway timeout")));
        assertEquals("322", timeout.getString("state_code"));
        assertEquals("4", timeout.getString("log_display_priority"));
        assertEquals("gateway timeout", CompressUtil.uncompress(timeout.getString("body")));
        // Any other exception gives 311 instead.
        assertEquals("311", logItem(DapLogUtils.getDapCallbackLog(DapLogUtils.TYPE_CB_SERVICE_PROVIDER_REQUEST, null, header,
                new IllegalStateException("broken"))).getString("state_code"));

        // For a non-200 response the extra info supplies the logged headers and body, and the 500
        // status maps to 322.
        JSONObject none200 = logItem(DapLogUtils.getDapCallbackLog(DapLogUtils.TYPE_CB_SERVICE_PROVIDER_RESPONSE_RECEIVED_NONE_200,
                new DapLogUtils.DapLogCallbackResponseExtraInfo(500, Collections.singletonMap("digi-x", "1"), "oops"), header));
        assertEquals("322", none200.getString("state_code"));
        assertEquals("{\"digi-x\":\"1\"}", none200.getJSONObject("headers").toString());
        assertEquals("oops", CompressUtil.uncompress(none200.getString("body")));

        // The invoker-response type gives 0EG for the failing result.
        assertEquals("0EG", logItem(DapLogUtils.getDapCallbackLog(DapLogUtils.TYPE_CB_INVOKER_RESPONSE, result, header)).getString("state_code"));
    }

    @Test
    public void textParameterIsLoggedAsGiven() {
        DWEAIResult result = new DWEAIResult();
        // A string parameter is kept as a JSON string under std_data.parameter, not parsed.
        result.setParameter("plain text");

        DapLogDto dto = DapLogUtils.getDapCallbackLog(null, result, EaiExample.receiveRequest("http://127.0.0.1:1"));
        assertEquals("plain text", new JSONObject(CompressUtil.uncompress(logItem(dto).getString("body")))
                .getJSONObject("std_data").getString("parameter"));
    }

    @Test
    public void saveLogPostsRecordToItsLogUrl() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            Map<String, Object> header = EaiExample.receiveRequest(server.url());
            // The PtxId set here is read into the record's ptxid; it is removed in finally so it
            // does not leak into other tests on this thread.
            ThreadContext.put("PtxId", "ptx-1");
            try {
                DapLogService.saveLog(DapLogUtils.getDapCallbackLog(null, new DWEAIResult(), header));
            } finally {
                ThreadContext.remove("PtxId");
            }
            JSONArray posted = new JSONArray(server.take(EaiExample.DAP_LOG_PATH).body);
            // The log URL receives a JSON array holding the one record.
            assertEquals(1, posted.length());
            assertEquals("req-1", posted.getJSONObject(0).getString("req_id"));
            assertEquals("ptx-1", posted.getJSONObject(0).getString("ptxid"));
        }
    }

    @Test
    public void compressRoundTrips() {
        // Non-ASCII text has to survive compress and uncompress unchanged.
        String text = "{\"a\":\"壓縮 text\"}";
        assertEquals(text, CompressUtil.uncompress(CompressUtil.compress(text)));

        String body = "{\"std_data\":{\"execution\":{\"code\":\"0\"},\"parameter\":{\"order\":\"A-1\"}}}";
        JSONObject packed = new JSONObject(CompressUtil.compressBody(body));
        assertEquals("0", packed.getJSONObject("std_data").getJSONObject("execution").getString("code"));
        // compressBody replaces only std_data.parameter with a compressed_data string and leaves
        // execution readable.
        assertEquals("{\"order\":\"A-1\"}", CompressUtil.uncompress(packed.getJSONObject("std_data").getJSONObject("parameter").getString("compressed_data")));
        assertEquals(new JSONObject(body).toString(), new JSONObject(CompressUtil.uncompressBody(packed.toString())).toString());
        // Text that is not JSON comes back as given.
        assertEquals("not json", CompressUtil.uncompressBody("not json"));
        // A compressed_data value that does not decompress is left in place and the body is
        // returned unchanged.
        String notGzip = "{\"std_data\":{\"parameter\":{\"compressed_data\":\"bm90IGd6aXA=\"}}}";
        assertEquals(notGzip, CompressUtil.uncompressBody(notGzip));
    }
}
