// Stand-in for the Milatro REST hosts: file upload, live-chat customer service and call trace log.
package milatro.signaling;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain HTTP on loopback. Uploads need a valid access token of the signaling server and are kept
 * in memory; live-chat customers get access tokens of that server; tickets and call trace logs
 * are recorded.
 */
public class RestServer implements Closeable {
    private final SignalingServer signaling;
    private final HttpServer http;
    /** Uploaded files by the name returned for them. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<JSONObject> tickets = new CopyOnWriteArrayList<>();
    public final List<String> traceLogs = new CopyOnWriteArrayList<>();
    /** Live-chat portals by key: their settings and queues. */
    final Map<String, JSONObject> portals = new ConcurrentHashMap<>();

    public RestServer(SignalingServer signaling) throws IOException {
        this.signaling = signaling;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/v1/file/upload", this::upload);
        http.createContext("/v1/chatcustomer", this::chatCustomer);
        http.createContext("/v1/calltracelog", this::traceLog);
        http.start();
    }

    /** http://127.0.0.1:port, the base of both REST hosts. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** A live-chat portal with one queue served by the given agents. */
    public void addPortal(String key, String queueName, String... agentIds) throws JSONException {
        JSONObject profile = new JSONObject().put("id", "profile-" + key).put("portal", key)
                .put("project_id", signaling.projectId).put("language", "en").put("background", "#ffffff")
                .put("auto_create_ticket", 1).put("popup_answer_url", "").put("agent_max_serve", 5).put("enabled", 1)
                .put("business_hour_id", "").put("hour", "").put("facebook_as_livechat", 0).put("zalo_as_livechat", 0)
                .put("logo_url", "");
        JSONArray queues = new JSONArray().put(new JSONObject().put("id", "queue-" + key).put("name", queueName));
        portals.put(key, new JSONObject().put("chatProfile", profile).put("queues", queues));
        for (String agent : agentIds) {
            signaling.agents.add(agent);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(buffer);
        }
        return buffer.toByteArray();
    }

    private void upload(HttpExchange exchange) throws IOException {
        try {
            String token = exchange.getRequestHeaders().getFirst("X-MILATRO-AUTH");
            int r = (Integer) signaling.checkToken(token)[0];
            byte[] content = body(exchange);
            JSONObject json = new JSONObject().put("r", r);
            if (r == 0) {
                String name = baseUrl() + "/files/" + UUID.randomUUID();
                files.put(name, content);
                json.put("filename", name);
            } else {
                json.put("message", "Unauthorized.");
            }
            reply(exchange, json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void chatCustomer(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = query(exchange);
            String path = exchange.getRequestURI().getPath();
            JSONObject portal = portals.get(q.get("key"));
            if (path.endsWith("/generateticket")) {
                tickets.add(new JSONObject(q));
                reply(exchange, new JSONObject().put("r", 0));
            } else if (portal == null) {
                reply(exchange, new JSONObject().put("r", 1).put("msg", "Portal not found."));
            } else if (path.endsWith("/getsettingandqueues")) {
                reply(exchange, new JSONObject(portal.toString()).put("r", 0));
            } else {
                String userId = q.get("userId");
                signaling.setDisplayName(userId, q.get("username"));
                signaling.customers.put(userId, q.get("key"));
                reply(exchange, new JSONObject().put("r", 0).put("access_token", signaling.token(userId, 86400)));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void traceLog(HttpExchange exchange) throws IOException {
        traceLogs.add(new String(body(exchange), StandardCharsets.UTF_8));
        try {
            reply(exchange, new JSONObject().put("r", 0));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
