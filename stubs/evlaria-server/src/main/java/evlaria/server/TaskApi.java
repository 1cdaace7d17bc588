// Stand-in for the driver REST API's task side: task and waypoint state changes, groups, ownership by
// scan, inventory quantities, scans, notes, photos and forms, runs and the driver's payment history.
package evlaria.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TaskApi {
    private static final Pattern TASK_ACTION = Pattern.compile("/tasks/(\\d+)/(accept|start|cancel|reject|decline|ungroup|notes|images|signatures)");
    private static final Pattern WAYPOINT_ACTION = Pattern.compile("/tasks/(\\d+)/way_points/(\\d+)/(checkin|checkout|forms)");
    private static final Pattern INVENTORY = Pattern.compile("/task_inventories/(\\d+)");
    private static final Pattern CHOOSE_RUN = Pattern.compile("/runs/(\\d+)/choose");

    private final Object lock;
    private final Map<Long, JsonObject> tasks;
    private final AtomicLong ids;
    private final Map<Long, JsonObject> runs = new LinkedHashMap<>();
    /** Per task, the drivers who declined it. */
    private final Map<Long, Set<Long>> declined = new HashMap<>();
    private volatile float deliveryRate = 5f;

    /** Over the server's tasks; the server routes under its own lock, which the test's calls take too. */
    TaskApi(Object lock, Map<Long, JsonObject> tasks, AtomicLong ids) {
        this.lock = lock;
        this.tasks = tasks;
        this.ids = ids;
    }

    /** Adds a run the drivers may choose; its tasks carry its id as "run_id". */
    public void addRun(JsonObject run) {
        synchronized (lock) {
            runs.put(run.get("id").getAsLong(), run);
        }
    }

    public JsonObject run(long id) {
        synchronized (lock) {
            return runs.get(id);
        }
    }

    /** What the driver earns per delivery. */
    public void setDeliveryRate(float rate) {
        deliveryRate = rate;
    }

    /** Whether the driver declined the task (it is no longer offered to them). */
    boolean declined(long taskId, DriverApiServer.Driver driver) {
        return declined.getOrDefault(taskId, Set.of()).contains(driver.id);
    }

    /** The answer to a task-side request, or null when it is not one. */
    DriverApiServer.Reply route(String method, String api, JsonObject json, String body, DriverApiServer.Driver driver) {
        Matcher m;
        if ((m = TASK_ACTION.matcher(api)).matches() && method.equals("POST")) {
            JsonObject task = tasks.get(Long.parseLong(m.group(1)));
            if (task == null) return DriverApiServer.error(404, "no such task");
            return taskAction(task, m.group(2), json, body, driver);
        }
        if ((m = WAYPOINT_ACTION.matcher(api)).matches()) {
            JsonObject task = tasks.get(Long.parseLong(m.group(1)));
            JsonObject waypoint = task == null ? null : waypoint(task, Long.parseLong(m.group(2)));
            if (waypoint == null) return DriverApiServer.error(404, "no such waypoint");
            return waypointAction(task, waypoint, m.group(3), json);
        }
        if (api.equals("/tasks/group") && method.equals("POST")) return group(json, driver);
        if (api.equals("/tasks/take_ownership") && method.equals("POST")) return takeOwnership(json, driver);
        if ((m = INVENTORY.matcher(api)).matches() && method.equals("PUT")) {
            JsonObject item = inventory(Long.parseLong(m.group(1)));
            if (item == null) return DriverApiServer.error(404, "no such inventory");
            setQuantities(item, json);
            return DriverApiServer.ok(new JsonObject());
        }
        if (api.matches("/way_points/\\d+/task_inventories") || api.equals("/task_inventories/reject")) {
            for (JsonElement change : json.getAsJsonArray("task_inventories")) {
                JsonObject item = inventory(change.getAsJsonObject().get("task_inventory_id").getAsLong());
                if (item != null) setQuantities(item, change.getAsJsonObject());
            }
            return DriverApiServer.ok(new JsonObject());
        }
        if (api.equals("/scans") && method.equals("POST")) return scan(json);
        if (api.equals("/runs/available")) return availableRuns();
        if ((m = CHOOSE_RUN.matcher(api)).matches()) return chooseRun(Long.parseLong(m.group(1)), driver);
        if (api.startsWith("/driver_payment_history/")) return payments(driver);
        return null;
    }

    private DriverApiServer.Reply taskAction(JsonObject task, String action, JsonObject json, String body,
                                             DriverApiServer.Driver driver) {
        int status = task.get("status").getAsInt();
        switch (action) {
            case "accept":
                // accepting again a task the driver has accepted changes nothing
                if (status == 6 && task.get("user_id").getAsLong() == driver.id) break;
                if (status != 0 && status != 1) return DriverApiServer.error(400, "task is not open");
                task.addProperty("user_id", driver.id);
                task.addProperty("status", 6);
                break;
            case "start":
                task.addProperty("status", 2);
                task.addProperty("started_time", ChatApi.timestamp(new Date()));
                break;
            case "cancel":
                task.addProperty("status", 7);
                task.add("cancel_reason", json.get("reason"));
                break;
            case "reject":
                task.addProperty("status", 8);
                break;
            case "decline":
                // the order is no longer offered to the driver, nor theirs if it was assigned to them
                declined.computeIfAbsent(task.get("id").getAsLong(), id -> new HashSet<>()).add(driver.id);
                if (task.get("user_id").getAsLong() == driver.id) {
                    task.addProperty("user_id", 0);
                    task.addProperty("status", 0);
                }
                break;
            case "ungroup":
                return ungroup(task);
            case "notes":
                addTo(task, "task_notes", json);
                break;
            default:
                // a photo or signature, uploaded as multipart form data
                Map<String, String> parts = multipart(body);
                String field = action.equals("images") ? "image" : "signature";
                if (!parts.containsKey(field)) return DriverApiServer.error(400, "no " + field);
                JsonObject note = new JsonObject();
                long id = ids.incrementAndGet();
                note.addProperty("id", id);
                note.addProperty("type", field);
                parts.forEach(note::addProperty);
                note.addProperty("url", "/" + action + "/" + id + ".jpeg");
                addTo(task, "task_notes", note);
                JsonObject reply = new JsonObject();
                reply.add(action.equals("images") ? "task_photo" : "task_signature", note.deepCopy());
                return DriverApiServer.ok(reply);
        }
        JsonObject reply = new JsonObject();
        reply.add("task", task.deepCopy());
        return DriverApiServer.ok(reply);
    }

    private DriverApiServer.Reply waypointAction(JsonObject task, JsonObject waypoint, String action, JsonObject json) {
        if (action.equals("forms")) {
            json.addProperty("id", ids.incrementAndGet());
            json.addProperty("way_point_id", waypoint.get("id").getAsLong());
            json.add("note", json.get("data"));
            addTo(waypoint, "forms", json);
            JsonObject reply = new JsonObject();
            reply.add("form", json);
            return DriverApiServer.ok(reply);
        }
        if (action.equals("checkin")) {
            waypoint.addProperty("checkin_time", System.currentTimeMillis());
            task.addProperty("status", 3);
        } else {
            waypoint.addProperty("done", true);
            waypoint.addProperty("checkout_time", System.currentTimeMillis());
            JsonObject next = null;
            for (JsonElement each : task.getAsJsonArray("way_points")) {
                if (!each.getAsJsonObject().get("done").getAsBoolean()) {
                    next = each.getAsJsonObject();
                    break;
                }
            }
            if (next == null) {
                task.addProperty("status", 4);
            } else {
                task.addProperty("status", 2);
                task.addProperty("active_way_point_id", next.get("id").getAsLong());
            }
        }
        return DriverApiServer.ok(new JsonObject());
    }

    /** A group task takes the waypoints and inventory of the grouped tasks, which leave the driver's list. */
    private DriverApiServer.Reply group(JsonObject json, DriverApiServer.Driver driver) {
        JsonObject group = new JsonObject();
        long id = ids.incrementAndGet();
        group.addProperty("id", id);
        group.addProperty("title", "Group");
        group.addProperty("status", 1);
        group.addProperty("user_id", driver.id);
        JsonArray waypoints = new JsonArray();
        JsonArray inventory = new JsonArray();
        JsonArray grouped = new JsonArray();
        for (JsonElement taskId : json.getAsJsonArray("task_ids")) {
            JsonObject task = tasks.get(taskId.getAsLong());
            if (task == null) return DriverApiServer.error(404, "no such task " + taskId);
            task.getAsJsonArray("way_points").forEach(wp -> waypoints.add(wp.deepCopy()));
            if (task.has("task_inventories")) task.getAsJsonArray("task_inventories").forEach(i -> inventory.add(i.deepCopy()));
            task.addProperty("group_task_id", id);
            grouped.add(taskId);
        }
        group.add("way_points", waypoints);
        group.add("task_inventories", inventory);
        group.add("grouped_task_ids", grouped);
        tasks.put(id, group);
        JsonObject reply = new JsonObject();
        reply.add("task", group.deepCopy());
        return DriverApiServer.ok(reply);
    }

    private DriverApiServer.Reply ungroup(JsonObject group) {
        JsonArray restored = new JsonArray();
        for (JsonElement taskId : group.getAsJsonArray("grouped_task_ids")) {
            JsonObject task = tasks.get(taskId.getAsLong());
            task.remove("group_task_id");
            restored.add(task.deepCopy());
        }
        tasks.remove(group.get("id").getAsLong());
        JsonObject reply = new JsonObject();
        reply.add("tasks", restored);
        return DriverApiServer.ok(reply);
    }

    /** The task whose external id (its barcode) was scanned becomes the driver's. */
    private DriverApiServer.Reply takeOwnership(JsonObject json, DriverApiServer.Driver driver) {
        String scan = json.get("scan_string").getAsString();
        for (JsonObject task : tasks.values()) {
            if (task.has("external_id") && task.get("external_id").getAsString().equals(scan)) {
                task.addProperty("user_id", driver.id);
                task.addProperty("status", 1);
                JsonObject reply = new JsonObject();
                reply.add("task", task.deepCopy());
                return DriverApiServer.ok(reply);
            }
        }
        return DriverApiServer.error(404, "no task for this scan");
    }

    /** A scan (sent with the SDK's field names) of an item's code loads one more unit of it; the answer is the item. */
    private DriverApiServer.Reply scan(JsonObject json) {
        JsonObject task = tasks.get(json.get("taskId").getAsLong());
        if (task == null) return DriverApiServer.error(404, "no such task");
        addTo(task, "scans", json);
        JsonObject reply = new JsonObject();
        for (JsonElement each : task.getAsJsonArray("task_inventories")) {
            JsonObject item = each.getAsJsonObject();
            if (item.get("way_point_id").getAsLong() == json.get("waypointId").getAsLong()
                    && json.get("scanString").getAsString().equals(item.get("scan_string").getAsString())) {
                item.addProperty("quantity", Math.min(item.get("quantity").getAsInt() + 1, item.get("original_quantity").getAsInt()));
                item.addProperty("scanned", true);
                reply.add("task_inventory", item.deepCopy());
            }
        }
        return DriverApiServer.ok(reply);
    }

    private DriverApiServer.Reply availableRuns() {
        JsonArray available = new JsonArray();
        for (JsonObject run : runs.values()) {
            if (!run.has("user_id")) available.add(run.deepCopy());
        }
        JsonObject reply = new JsonObject();
        reply.add("runs", available);
        return DriverApiServer.ok(reply);
    }

    /** The run and its tasks become the driver's. */
    private DriverApiServer.Reply chooseRun(long runId, DriverApiServer.Driver driver) {
        JsonObject run = runs.get(runId);
        if (run == null) return DriverApiServer.error(404, "no such run");
        if (run.has("user_id")) return DriverApiServer.error(409, "run already taken");
        run.addProperty("user_id", driver.id);
        for (JsonObject task : tasks.values()) {
            if (task.has("run_id") && task.get("run_id").getAsLong() == runId) task.addProperty("user_id", driver.id);
        }
        return DriverApiServer.ok(new JsonObject());
    }

    /** The driver's earnings: each task done is one delivery at the delivery rate, plus its tip. */
    private DriverApiServer.Reply payments(DriverApiServer.Driver driver) {
        int delivered = 0;
        float tips = 0;
        for (JsonObject task : tasks.values()) {
            if (task.get("user_id").getAsLong() == driver.id && task.get("status").getAsInt() == 4) {
                delivered++;
                if (task.has("tip")) tips += task.get("tip").getAsFloat();
            }
        }
        JsonObject deliveries = new JsonObject();
        deliveries.addProperty("amount", delivered);
        deliveries.addProperty("rate", deliveryRate);
        deliveries.addProperty("total", delivered * deliveryRate);
        JsonObject tip = new JsonObject();
        tip.addProperty("total", tips);
        JsonObject payments = new JsonObject();
        payments.addProperty("total", delivered * deliveryRate + tips);
        payments.add("deliveries", deliveries);
        payments.add("tips", tip);
        JsonObject result = new JsonObject();
        result.add("payments", payments);
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        return DriverApiServer.ok(reply);
    }

    private static JsonObject waypoint(JsonObject task, long id) {
        for (JsonElement each : task.getAsJsonArray("way_points")) {
            if (each.getAsJsonObject().get("id").getAsLong() == id) return each.getAsJsonObject();
        }
        return null;
    }

    private JsonObject inventory(long id) {
        for (JsonObject task : tasks.values()) {
            if (!task.has("task_inventories")) continue;
            for (JsonElement each : task.getAsJsonArray("task_inventories")) {
                if (each.getAsJsonObject().get("id").getAsLong() == id) return each.getAsJsonObject();
            }
        }
        return null;
    }

    private static void setQuantities(JsonObject item, JsonObject change) {
        for (String key : new String[]{"quantity", "rejected_quantity", "original_quantity"}) {
            if (change.has(key)) item.add(key, change.get(key));
        }
    }

    private static void addTo(JsonObject owner, String key, JsonObject entry) {
        if (!owner.has(key)) owner.add(key, new JsonArray());
        owner.getAsJsonArray(key).add(entry);
    }

    /** The parts of a multipart form body: text parts by name, file parts as their size. */
    static Map<String, String> multipart(String body) {
        Map<String, String> parts = new LinkedHashMap<>();
        int end = body.indexOf("\r\n");
        if (!body.startsWith("--") || end < 0) return parts;
        String boundary = body.substring(0, end);
        List<String> chunks = new ArrayList<>(List.of(body.split(Pattern.quote(boundary))));
        for (String chunk : chunks) {
            int headerEnd = chunk.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(chunk);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) continue;
            String content = chunk.substring(headerEnd + 4, Math.max(headerEnd + 4, chunk.length() - 2));
            boolean file = chunk.substring(0, headerEnd).contains("filename=");
            parts.put(name.group(1), file ? String.valueOf(content.length()) : content);
        }
        return parts;
    }
}
