/*
 * Sets up a host and a caller's request, then drives a callback, a decentralised callback, a DAP
 * log save and a compression round trip through the library against one LoopbackServer, printing
 * what the server received after each step. startHost has to run before the jobs because it
 * installs the Spring context, the EAI settings and the system properties they read.
 * receiveRequest fills the thread's service context, from which decentralization and the log
 * builders take their header. Both helpers are public, so the log tests reuse them to build the
 * same request.
 */
package com.drarenor.app.eai;

import com.drarenor.app.log.CompressUtil;
import com.drarenor.app.log.DapLogUtils;
import com.drarenor.app.log.service.DapLogService;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWEAIResult;
import com.drarenor.app.service.DWServiceContext;

import io.prometheus.client.CollectorRegistry;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Example host of the EAI library: a Spring context with the platform's context holder, the EAI
 * settings and a caller's request pointing at a loopback server that plays the EAI server, the
 * caller, the LMC and the DAP log service; then each job runs once.
 */
public class EaiExample {

    /**
     * Each path is appended to the server URL, so taking from the same constant finds the request
     * the library sent there.
     */
    public static final String CALLBACK_PATH = "/CROSS/RESTful/callback";
    public static final String CALLER_PATH = "/caller/callback";
    public static final String LMC_PATH = "/lmc/saveEventLog";
    public static final String DAP_LOG_PATH = "/dap/log";

    /**
     * Built once per JVM and kept, so later startHost calls, for example from several tests, only
     * replace the settings and system properties.
     */
    private static AnnotationConfigApplicationContext context;

    /** Does the host's part: Spring context, EAI settings and config keys aimed at the server. */
    public static synchronized void startHost(String serverUrl) {
        if (context == null) {
            context = new AnnotationConfigApplicationContext(SpringContextUtils.class, CollectorRegistry.class);
        }
        DWEAIProperties properties = new DWEAIProperties();
        properties.setServerUrl(serverUrl);
        properties.getAttachAppAuthProperties().setAppToken("example-app-token");
        // The settings are installed through a static setter, so each startHost call replaces the
        // ones set by the call before.
        DWEAIProperties.setProperties(properties);
        // The host version is copied from the new properties' own value, since nothing here sets
        // it.
        System.setProperty("eaiHostVer", properties.getHostVer());
        // The LMC base is serverUrl + "/lmc", under which LMC_PATH lies, so the LMC records that
        // main takes arrive at this server.
        System.setProperty("lmcUrl", serverUrl + "/lmc");
        System.setProperty("iamApToken", "example-iam-token");
    }

    /** Fills the current thread's service context as a caller's request to this host would. */
    public static Map<String, Object> receiveRequest(String serverUrl) {
        DWServiceContext.getContext().getProfile().put("tenantId", "tenant-1");
        Map<String, Object> header = DWServiceContext.getContext().getRequestHeader();
        // The header map outlives one call on the thread, so it is cleared first; otherwise keys
        // that an earlier caller removed or changed (DapLogFileModeTest drops
        // digi-callback-logurl) would carry over.
        header.clear();
        header.put("digi-reqid", "req-1");
        header.put("digi-callback-url", serverUrl + CALLER_PATH);
        header.put("digi-callback-logurl", serverUrl + DAP_LOG_PATH);
        header.put("digi-callback-callback", "order.done");
        // DapLogTest reads prod and tenant_id from this back as the request's ap_name and ap_user,
        // and prod from digi-service as the service's ap_name.
        header.put("digi-host", "{\"prod\":\"ERP\",\"ver\":\"2.0\",\"tenant_id\":\"tenant-1\"}");
        header.put("digi-service", "{\"prod\":\"WMS\",\"tenant_id\":\"tenant-1\"}");
        header.put("routerkey", "tenant-1");
        // The same map the context handed out is returned, so a caller's edits change what the
        // library reads next.
        return header;
    }

    public static void main(String[] args) throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            String message = Base64.getEncoder().encodeToString("callback accepted".getBytes(StandardCharsets.UTF_8));
            // Each callback to the EAI server gets code 000 with a Base64 digi-message header.
            server.answer(CALLBACK_PATH, 200, "{\"code\":\"000\"}", "digi-message", message);
            server.answer(CALLER_PATH, 200, "{\"received\":true}");
            startHost(server.url());
            Map<String, Object> header = receiveRequest(server.url());
            Map<String, Object> parameter = Collections.singletonMap("order", "A-1");

            System.out.println("EAI callback -> " + new DWEAICallback("000", "req-1", "0", "", "done", parameter).execute());
            System.out.println("  server got " + server.take(CALLBACK_PATH).body);

            // Decentralization sends to the caller's digi-callback-url instead of the EAI server,
            // and two LMC records follow it, hence the two takes below.
            Map<String, Object> answer = new DWEAICallback("000", "req-1", "0", "", "done", parameter).decentralization(header, true);
            System.out.println("decentralised callback -> " + answer);
            System.out.println("  caller got " + server.take(CALLER_PATH).headers);
            // take gives null after waiting 10 s, so a record that never comes ends main here with
            // a NullPointerException.
            System.out.println("  LMC got " + server.take(LMC_PATH).body);
            System.out.println("  LMC got " + server.take(LMC_PATH).body);

            // saveLog posts the record to the header's digi-callback-logurl, which is DAP_LOG_PATH
            // on this server.
            DapLogService.saveLog(DapLogUtils.getDapCallbackLog(DapLogUtils.TYPE_CB_SERVICE_PROVIDER_REQUEST,
                    new DWEAIResult("0", "", "done", parameter), header));
            System.out.println("DAP log service got " + server.take(DAP_LOG_PATH).body);

            String packed = CompressUtil.compressBody("{\"std_data\":{\"parameter\":{\"order\":\"A-1\"}}}");
            System.out.println("compressed body " + packed + " -> " + CompressUtil.uncompressBody(packed));
        }
        // The library's HTTP clients keep non-daemon connection monitors running.
        System.exit(0);
    }
}
