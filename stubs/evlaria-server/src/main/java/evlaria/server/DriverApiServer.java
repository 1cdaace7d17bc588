// Stand-in for the driver SDK's REST server: drivers, logins, shifts, tasks, the merchant
// configuration and the SDK's reports kept in memory, served on loopback for the SDK's tests and
// example host; paths it does not serve answer 404.
package evlaria.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public final class DriverApiServer implements AutoCloseable {

    /** A driver the server knows. */
    public static final class Driver {
        public final long id;
        public final String name;
        public final String email;
        public final String phone;
        public final String password;
        String token;
        String refreshToken;
        String qrToken;
        String qrSecret;
        long shiftId;
        boolean locked;
        final List<JsonObject> locations = new ArrayList<>();
        final List<Integer> activities = new ArrayList<>();

        Driver(long id, String name, String email, String phone, String password) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.phone = phone;
            this.password = password;
        }
    }

    /** A request the server got: method, path (with the query) and body. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String body;

        Received(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path;
        }
    }

    /** The paths the SDK only reports to (analytics, silent task events, home, parking, traffic, device state). */
    private static final Pattern REPORTS = Pattern.compile("/analytics/\\w+|/tasks/\\d+/silent_\\w+|/beacons/alerts"
            + "|/user/(got_home|left_home|parking/(start|stop)|traffic_detected|out_of_traffic|events_count|eta_to_home"
            + "|push_token|transport_type|update_mobile_configuration|need_to_leave_view|rapid_sos)");

    private final HttpServer server;
    private final String region;
    private final Map<Long, Driver> drivers = new LinkedHashMap<>();
    private final Map<Long, JsonObject> tasks = new LinkedHashMap<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong ids = new AtomicLong(1000);
    private final Set<String> answeredLater = new HashSet<>();
    private final Map<String, JsonObject> longProcesses = new LinkedHashMap<>();
    private final RealtimeServer ownRealtime;
    private RealtimeServer realtime;
    /** The chat api (/api/chat/...). */
    public final ChatApi chat = new ChatApi(drivers, this);
    /** The task side: task and waypoint actions, inventory, scans, notes, forms, runs, payments. */
    public final TaskApi taskApi = new TaskApi(this, tasks, ids);
    /** Logs requests and uploads, diagnostics. */
    public final SupportApi support = new SupportApi(this);
    private JsonObject configuration = new JsonObject();

    private DriverApiServer(HttpServer server, String region, RealtimeServer realtime) {
        this.server = server;
        this.region = region;
        this.ownRealtime = this.realtime = realtime;
    }

    /** Starts a server on a free loopback port. */
    public static DriverApiServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        DriverApiServer api = new DriverApiServer(http, "us-east-1", RealtimeServer.start());
        http.createContext("/", api::handle);
        http.createContext("/api/user/client_logs", api.support::upload);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        return api;
    }

    /** http://127.0.0.1:port */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Where the SDK fetches the environments' endpoints from (its "evlaria.endpoints.url"). */
    public String endpointsUrl() {
        return baseUrl() + "/endpoints";
    }

    /** The connectivity ping ("generate_204"): an empty 204 while online. */
    public String connectivityUrl() {
        return baseUrl() + "/generate_204";
    }

    /** Makes the connectivity ping answer like a captive portal (a 200 page instead of 204). */
    public synchronized void setCaptivePortal(boolean captivePortal) {
        this.captivePortal = captivePortal;
    }

    public String region() {
        return region;
    }

    public synchronized Driver addDriver(String name, String email, String phone, String password) {
        Driver driver = new Driver(ids.incrementAndGet(), name, email, phone, password);
        drivers.put(driver.id, driver);
        return driver;
    }

    /** A token and secret that log the driver in (as a QR code shows them). */
    public synchronized String[] issueQrCode(Driver driver) {
        driver.qrToken = UUID.randomUUID().toString();
        driver.qrSecret = UUID.randomUUID().toString();
        return new String[]{driver.qrToken, driver.qrSecret};
    }

    public synchronized void lock(Driver driver) {
        driver.locked = true;
    }

    /** The realtime server the endpoints name (by default the server's own), which also carries the server's test events. */
    public synchronized void setRealtime(RealtimeServer realtime) {
        this.realtime = realtime;
    }

    synchronized RealtimeServer realtime() {
        return realtime;
    }

    /** Requests to this api path (e.g. "/tasks/5/accept") are accepted as long processes (202 and an id). */
    public synchronized void answerLater(String apiPath) {
        answeredLater.add(apiPath);
    }

    /** The long processes started so far finish, with the answer their request had. */
    public synchronized void finishLongProcesses() {
        for (JsonObject process : longProcesses.values()) process.addProperty("status", "done");
    }

    public synchronized void setConfiguration(JsonObject configuration) {
        this.configuration = configuration;
    }

    /** The dispatcher takes the task away from its driver (to null: back to open) or reassigns it to another driver. */
    public synchronized void reassign(long taskId, Driver to) {
        JsonObject task = tasks.get(taskId);
        task.addProperty("user_id", to == null ? 0 : to.id);
        task.addProperty("status", to == null ? 0 : 1);
    }

    /**
     * The dispatcher broadcasts an open task to the drivers on the realtime server, except those who declined it:
     * the task, named also by its task_id (which lean task updates fetch).
     */
    public void broadcast(long taskId) throws IOException {
        List<RealtimeServer.Client> to = new ArrayList<>();
        String packet;
        synchronized (this) {
            JsonObject event = tasks.get(taskId).deepCopy();
            event.addProperty("task_id", taskId);
            packet = RealtimeServer.event("broadcasted task to grab", event.toString());
            for (RealtimeServer.Client client : realtime.clients()) {
                Driver driver = authorized(client.headers.get("authorization"));
                if (driver != null && !taskApi.declined(taskId, driver)) to.add(client);
            }
        }
        for (RealtimeServer.Client client : to) client.send(packet);
    }

    /** Adds a task for the driver, as the server's task JSON. */
    public synchronized void addTask(JsonObject task) {
        tasks.put(task.get("id").getAsLong(), task);
    }

    public synchronized JsonObject task(long id) {
        return tasks.get(id);
    }

    public synchronized long currentShiftId(Driver driver) {
        return driver.shiftId;
    }

    /** The driver's shift starts or ends on the server's side (from another device, or by the dispatcher). */
    public synchronized void setOnShift(Driver driver, boolean on) {
        driver.shiftId = !on ? 0 : driver.shiftId != 0 ? driver.shiftId : ids.incrementAndGet();
    }

    /** The locations the driver reported, oldest first. */
    public synchronized List<JsonObject> locations(Driver driver) {
        return new ArrayList<>(driver.locations);
    }

    /** The activity changes (activity recognition types) the driver reported, oldest first. */
    public synchronized List<Integer> activities(Driver driver) {
        return new ArrayList<>(driver.activities);
    }

    public synchronized boolean isLoggedIn(Driver driver) {
        return driver.token != null;
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        try {
            ownRealtime.close();
        } catch (IOException ignored) {
            // its clients are gone
        }
    }

    // handling

    private boolean captivePortal;

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String method = exchange.getRequestMethod();
        String path = uri.getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        received.add(new Received(method, uri.toString(), body));
        Reply reply;
        try {
            synchronized (this) {
                reply = route(method, path, query(uri.getRawQuery()), body, exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (RuntimeException e) {
            reply = error(500, "server error: " + e);
        }
        send(exchange, reply);
    }

    /** Sends the reply as the exchange's JSON response. */
    static void send(HttpExchange exchange, Reply reply) throws IOException {
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // like the real ping, the 204 says its (empty) length
        if (reply.status == 204) exchange.getResponseHeaders().set("Content-Length", "0");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    static Reply ok(JsonObject json) {
        json.addProperty("success", true);
        return new Reply(200, json.toString());
    }

    static Reply error(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("message", message);
        return new Reply(status, json.toString());
    }

    private Reply route(String method, String path, Map<String, String> query, String body, String authorization) {
        if (path.startsWith("/endpoints/")) return endpoints();
        if (path.equals("/generate_204")) return captivePortal ? new Reply(200, "<html>sign in</html>") : new Reply(204, "");
        if (!path.startsWith("/api/")) return error(404, "not found");
        String api = path.substring(4);
        JsonObject json = !body.startsWith("{") ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();

        if (api.equals("/tokens") && method.equals("POST")) return login(json);
        if (api.equals("/tokens/login_with_qr_code_token") && method.equals("GET")) return loginWithQr(query);
        if (api.equals("/tokens/remind") && method.equals("POST")) return remind(json);

        Driver driver = authorized(authorization);
        if (driver == null) return error(401, "not authorized");
        if (api.equals("/long_process")) return longProcesses(query.getOrDefault("ids", ""));
        if (answeredLater.remove(api)) return startLongProcess(api, method, path, query, body, authorization);
        if (api.startsWith("/chat/")) return chat.route(method, api, query, json, driver);
        Reply taskReply = taskApi.route(method, api, json, body, driver);
        if (taskReply != null) return taskReply;
        if (support.handles(api)) return support.route(method, api, json, driver);
        if (api.equals("/tokens") && method.equals("DELETE")) {
            driver.token = null;
            return ok(new JsonObject());
        }
        if (api.equals("/user")) {
            JsonObject reply = new JsonObject();
            reply.add("user", userJson(driver, false));
            return ok(reply);
        }
        if (api.equals("/configuration")) {
            JsonObject reply = new JsonObject();
            reply.add("configuration", configuration.deepCopy());
            return ok(reply);
        }
        if (api.equals("/shift")) return shift(method, driver);
        if (api.equals("/user/location") && method.equals("POST")) return location(driver, json);
        if (api.equals("/user/activity") && method.equals("POST")) {
            driver.activities.add(json.get("activity").getAsInt());
            return ok(new JsonObject());
        }
        if (api.equals("/tasks/open")) {
            JsonObject reply = new JsonObject();
            JsonArray open = new JsonArray();
            for (JsonObject task : tasks.values()) {
                if (task.get("user_id").getAsLong() == driver.id && task.get("status").getAsInt() != 4
                        && task.get("status").getAsInt() != 7 && !task.has("group_task_id")) {
                    open.add(task.deepCopy());
                }
            }
            reply.add("user_tasks", open);
            return ok(reply);
        }
        if (api.equals("/tasks") && method.equals("GET")) {
            // the batch fetch: the driver's tasks among the ids, and the ids no longer theirs (taken away, reassigned, gone)
            JsonObject reply = new JsonObject();
            JsonArray found = new JsonArray();
            JsonArray unassigned = new JsonArray();
            for (String id : query.getOrDefault("ids", "").split(",")) {
                if (id.isEmpty()) continue;
                JsonObject task = tasks.get(Long.parseLong(id));
                if (task != null && task.get("user_id").getAsLong() == driver.id) found.add(task.deepCopy());
                else unassigned.add(Long.parseLong(id));
            }
            reply.add("tasks", found);
            reply.add("unassigned_task_ids", unassigned);
            return ok(reply);
        }
        if (api.matches("/tasks/\\d+")) {
            JsonObject task = tasks.get(Long.parseLong(api.substring(7)));
            if (task == null) return error(404, "no such task");
            // the task itself: the SDK flags a fetched broadcast on the reply's top level
            return new Reply(200, task.toString());
        }
        // what the SDK reports stays in received()
        if (REPORTS.matcher(api).matches() && !method.equals("GET")) return ok(new JsonObject());
        return error(404, "not found");
    }

    private Reply startLongProcess(String api, String method, String path, Map<String, String> query, String body,
                                   String authorization) {
        Reply now = route(method, path, query, body, authorization);
        answeredLater.add(api);
        JsonObject process = new JsonObject();
        process.addProperty("id", UUID.randomUUID().toString());
        process.addProperty("status", "pending");
        process.addProperty("status_code", now.status);
        process.add("response", JsonParser.parseString(now.body));
        longProcesses.put(process.get("id").getAsString(), process);
        JsonObject reply = new JsonObject();
        reply.addProperty("long_process_id", process.get("id").getAsString());
        reply.addProperty("success", true);
        return new Reply(202, reply.toString());
    }

    private Reply longProcesses(String ids) {
        JsonArray states = new JsonArray();
        for (String id : ids.split(",")) {
            if (longProcesses.containsKey(id)) states.add(longProcesses.get(id).deepCopy());
        }
        JsonObject reply = new JsonObject();
        reply.add("long_process", states);
        return ok(reply);
    }

    private Reply endpoints() {
        JsonObject server = new JsonObject();
        server.addProperty("api_url", baseUrl() + "/api");
        server.addProperty("real_time_url", realtime.url());
        JsonObject regions = new JsonObject();
        regions.add(region, server);
        JsonObject json = new JsonObject();
        json.addProperty("default_region", region);
        json.add("regions", regions);
        return new Reply(200, json.toString());
    }

    Driver authorized(String authorization) {
        if (authorization == null || !authorization.startsWith("Token token=")) return null;
        String token = authorization.substring("Token token=".length());
        for (Driver driver : drivers.values()) {
            if (token.equals(driver.token)) return driver;
        }
        return null;
    }

    private Reply login(JsonObject json) {
        Driver driver = null;
        String password = text(json, "password");
        if (json.has("email")) {
            driver = bySha1(text(json, "email"), true);
        } else if (json.has("phone")) {
            driver = bySha1(text(json, "phone"), false);
        } else if (json.has("oidc_token")) {
            return error(401, "no identity provider here");
        }
        if (driver == null || !driver.password.equals(password)) return error(401, "invalid credentials");
        if (driver.locked) return error(423, "user locked");
        return loggedIn(driver);
    }

    private Reply loginWithQr(Map<String, String> query) {
        for (Driver driver : drivers.values()) {
            if (driver.qrToken != null && driver.qrToken.equals(query.get("token")) && driver.qrSecret.equals(query.get("secret"))) {
                return loggedIn(driver);
            }
        }
        return error(401, "invalid token");
    }

    private Reply loggedIn(Driver driver) {
        driver.token = UUID.randomUUID().toString();
        driver.refreshToken = UUID.randomUUID().toString();
        JsonObject reply = new JsonObject();
        reply.add("user", userJson(driver, true));
        reply.add("configuration", configuration.deepCopy());
        reply.addProperty("refresh_token", driver.refreshToken);
        return ok(reply);
    }

    private Reply remind(JsonObject json) {
        Driver driver = json.has("email") ? bySha1(text(json, "email"), true) : bySha1(text(json, "phone"), false);
        return driver == null ? error(404, "unknown user") : ok(new JsonObject());
    }

    private Reply shift(String method, Driver driver) {
        if (method.equals("POST")) {
            setOnShift(driver, true);
        } else if (method.equals("DELETE")) {
            setOnShift(driver, false);
        }
        JsonObject shift = new JsonObject();
        shift.addProperty("id", driver.shiftId);
        shift.addProperty("on", driver.shiftId != 0);
        JsonObject reply = new JsonObject();
        reply.add("shift", shift);
        return ok(reply);
    }

    /** A location report is kept only while the driver is on shift. */
    private Reply location(Driver driver, JsonObject json) {
        if (driver.shiftId == 0) return error(409, "not on shift");
        driver.locations.add(json);
        return ok(new JsonObject());
    }

    private JsonObject userJson(Driver driver, boolean withToken) {
        JsonObject user = new JsonObject();
        user.addProperty("id", driver.id);
        user.addProperty("name", driver.name);
        user.addProperty("email", driver.email);
        user.addProperty("phone", driver.phone);
        user.addProperty("status", driver.shiftId != 0 ? "online" : "offline");
        if (withToken) user.addProperty("authentication_token", driver.token);
        return user;
    }

    private Driver bySha1(String hash, boolean email) {
        for (Driver driver : drivers.values()) {
            String value = email ? driver.email.toLowerCase() : driver.phone;
            if (value != null && sha1(value).equals(hash)) return driver;
        }
        return null;
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
