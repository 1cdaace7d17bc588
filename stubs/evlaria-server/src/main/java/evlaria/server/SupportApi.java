// Stand-in for the driver SDK's REST server, support part: log requests and uploads, and the
// diagnostics tests, config and reports.
package evlaria.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SupportApi {
    private final DriverApiServer server;
    private final Map<Long, String> logsRequestedAt = new HashMap<>();
    private final Map<Long, List<byte[]>> logUploads = new HashMap<>();
    private final List<JsonObject> diagnosticReports = new ArrayList<>();
    private JsonObject diagnosticsConfig;

    SupportApi(DriverApiServer server) {
        this.server = server;
    }

    /** The server asks the driver for the logs (date in the server's format). */
    public synchronized void requestLogs(DriverApiServer.Driver driver, String at) {
        logsRequestedAt.put(driver.id, at);
    }

    /** The log files the driver uploaded (gzip bytes), oldest first. */
    public synchronized List<byte[]> logUploads(DriverApiServer.Driver driver) {
        return new ArrayList<>(logUploads.getOrDefault(driver.id, new ArrayList<>()));
    }

    /** The diagnostics run the server asks for ("configuration" of get_config), or null for none. */
    public synchronized void setDiagnosticsConfig(JsonObject configuration) {
        diagnosticsConfig = configuration;
    }

    public synchronized List<JsonObject> diagnosticReports() {
        return new ArrayList<>(diagnosticReports);
    }

    boolean handles(String api) {
        return api.startsWith("/user/last_logs_requested_at") || api.startsWith("/test") || api.equals("/api/test")
                || api.startsWith("/diagnostics");
    }

    synchronized DriverApiServer.Reply route(String method, String api, JsonObject json, DriverApiServer.Driver driver) {
        JsonObject reply = new JsonObject();
        if (api.equals("/user/last_logs_requested_at")) {
            reply.addProperty("last_logs_requested_at", logsRequestedAt.getOrDefault(driver.id, ""));
        } else if (api.equals("/diagnostics/get_config")) {
            if (diagnosticsConfig == null) return DriverApiServer.error(200, "no diagnostics requested");
            reply.add("configuration", diagnosticsConfig.deepCopy());
        } else if (api.equals("/diagnostics") && method.equals("POST")) {
            diagnosticReports.add(json);
        } else if (method.equals("POST") && (api.equals("/test/create_event") || api.equals("/api/test"))) {
            // sent over the realtime connection: the rest-to-websocket test (6) gets the "complex tested" event, the others "tested"
            try {
                server.realtime().emit(json.has("type") && json.get("type").getAsInt() == 6 ? "complex tested" : "tested", "{}");
            } catch (IOException e) {
                return DriverApiServer.error(503, "realtime: " + e);
            }
        }
        return DriverApiServer.ok(reply);
    }

    /** POST /api/user/client_logs: a multipart upload of the log file. */
    void upload(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        DriverApiServer.Driver driver = server.authorized(exchange.getRequestHeaders().getFirst("Authorization"));
        DriverApiServer.Reply reply;
        byte[] file = driver == null ? null : filePart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
        if (driver == null) {
            reply = DriverApiServer.error(401, "not authorized");
        } else if (file == null) {
            reply = DriverApiServer.error(400, "no file");
        } else {
            synchronized (this) {
                logUploads.computeIfAbsent(driver.id, id -> new ArrayList<>()).add(file);
            }
            reply = DriverApiServer.ok(new JsonObject());
        }
        DriverApiServer.send(exchange, reply);
    }

    /** The content of the multipart body's part that has a filename. */
    private static byte[] filePart(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String marker = new String(boundary, StandardCharsets.ISO_8859_1);
        int from = 0;
        while ((from = text.indexOf(marker, from)) >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", from);
            int next = headersEnd < 0 ? -1 : text.indexOf("\r\n" + marker, headersEnd);
            if (next < 0) return null;
            if (text.substring(from, headersEnd).contains("filename=")) return Arrays.copyOfRange(body, headersEnd + 4, next);
            from = next + 2;
        }
        return null;
    }
}
