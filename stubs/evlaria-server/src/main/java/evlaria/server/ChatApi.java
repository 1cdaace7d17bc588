package evlaria.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The chat part of the api stand-in (/api/chat/...): conversations of tasks and of teams'
 * dispatchers, their messages (newest first, 20 a page) and the chat users. Guarded by the
 * server's lock, as its requests are.
 */
public final class ChatApi {
    private static final int PAGE_SIZE = 20;

    private final Map<Long, DriverApiServer.Driver> drivers;
    private final Object lock;
    private final Map<Long, String> users = new LinkedHashMap<>();
    private final Map<Long, JsonObject> conversations = new LinkedHashMap<>();
    private final Map<Long, List<JsonObject>> messages = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(500);
    private boolean refusingMessages;

    ChatApi(Map<Long, DriverApiServer.Driver> drivers, Object lock) {
        this.drivers = drivers;
        this.lock = lock;
    }

    static String timestamp(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** A chat user who is no driver (a dispatcher). */
    public void addUser(long id, String name) {
        synchronized (lock) {
            users.put(id, name);
        }
    }

    /** A conversation between these users, of a task when taskId is not null; its id. */
    public long addConversation(String title, Long taskId, long... userIds) {
        synchronized (lock) {
            JsonObject conversation = new JsonObject();
            long id = ids.incrementAndGet();
            conversation.addProperty("id", id);
            conversation.addProperty("title", title);
            conversation.addProperty("type", taskId == null ? "unknown" : "task");
            if (taskId != null) conversation.addProperty("task_id", taskId);
            JsonArray members = new JsonArray();
            for (long userId : userIds) members.add(userId);
            conversation.add("user_ids", members);
            conversation.addProperty("unread_count", 0);
            conversation.addProperty("created_at", timestamp(new Date(System.currentTimeMillis() - 3_600_000)));
            conversations.put(id, conversation);
            messages.put(id, new ArrayList<>());
            return id;
        }
    }

    /** A message someone wrote in the conversation (now); its JSON, as the realtime event carries it. */
    public String addMessage(long conversationId, long userId, String text) {
        synchronized (lock) {
            JsonObject message = new JsonObject();
            message.addProperty("uuid", UUID.randomUUID().toString());
            message.addProperty("chat_conversation_id", conversationId);
            message.addProperty("user_id", userId);
            message.addProperty("type", "text");
            JsonObject payload = new JsonObject();
            payload.addProperty("text", text);
            message.add("payload", payload);
            String now = timestamp(new Date());
            message.addProperty("client_timestamp", now);
            message.addProperty("server_timestamp", now);
            store(message, userId);
            return message.toString();
        }
    }

    /** The texts of the conversation's messages, oldest first. */
    public List<String> texts(long conversationId) {
        synchronized (lock) {
            List<String> texts = new ArrayList<>();
            for (JsonObject message : messages.get(conversationId)) {
                texts.add(message.getAsJsonObject("payload").get("text").getAsString());
            }
            return texts;
        }
    }

    /** When the driver last read the conversation (as the app reported), or null. */
    public String lastRead(long conversationId) {
        synchronized (lock) {
            JsonElement lastRead = conversations.get(conversationId).get("last_read");
            return lastRead == null ? null : lastRead.getAsString();
        }
    }

    /** While true, sent messages are refused (503), as when the chat service is down. */
    public void refuseMessages(boolean refusing) {
        synchronized (lock) {
            refusingMessages = refusing;
        }
    }

    private void store(JsonObject message, long authorId) {
        long conversationId = message.get("chat_conversation_id").getAsLong();
        messages.get(conversationId).add(message);
        JsonObject conversation = conversations.get(conversationId);
        conversation.add("last_message", message.deepCopy());
        if (!drivers.containsKey(authorId)) {
            conversation.addProperty("unread_count", conversation.get("unread_count").getAsInt() + 1);
        }
    }

    // the api

    DriverApiServer.Reply route(String method, String api, Map<String, String> query, JsonObject body,
                                DriverApiServer.Driver driver) {
        String[] parts = api.split("/");
        if (api.equals("/chat/conversations") && method.equals("GET")) {
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            List<JsonObject> all = new ArrayList<>(conversations.values());
            JsonArray result = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) result.add(all.get(i).deepCopy());
            JsonObject reply = new JsonObject();
            reply.add("conversations", result);
            reply.addProperty("has_next_page", page * PAGE_SIZE < all.size());
            return DriverApiServer.ok(reply);
        }
        if (api.equals("/chat/conversations") && method.equals("POST")) {
            JsonObject found = null;
            for (JsonObject conversation : conversations.values()) {
                if (body.has("task_id") && body.get("task_id").equals(conversation.get("task_id"))) found = conversation;
                if (body.has("team_id") && ("team " + body.get("team_id").getAsLong()).equals(conversation.get("title").getAsString())) found = conversation;
            }
            if (found == null) {
                Long taskId = body.has("task_id") ? body.get("task_id").getAsLong() : null;
                String title = taskId != null ? "task " + taskId : "team " + body.get("team_id").getAsLong();
                found = conversations.get(addConversation(title, taskId, driver.id));
            }
            return conversationReply(found);
        }
        if (parts.length == 4 && method.equals("GET")) {
            JsonObject conversation = conversations.get(Long.parseLong(parts[3]));
            return conversation == null ? DriverApiServer.error(404, "no such conversation") : conversationReply(conversation);
        }
        if (parts.length == 5 && parts[4].equals("read")) {
            JsonObject conversation = conversations.get(Long.parseLong(parts[3]));
            conversation.add("last_read", body.get("last_read"));
            conversation.addProperty("unread_count", 0);
            return DriverApiServer.ok(new JsonObject());
        }
        if (parts.length == 5 && parts[4].equals("messages")) {
            return messagesReply(Long.parseLong(parts[3]), query);
        }
        if (api.equals("/chat/messages") && method.equals("POST")) {
            if (refusingMessages) return DriverApiServer.error(503, "chat unavailable");
            JsonArray stored = new JsonArray();
            for (JsonElement element : body.getAsJsonArray("messages")) {
                JsonObject message = element.getAsJsonObject().deepCopy();
                message.remove("author");
                message.addProperty("server_timestamp", timestamp(new Date()));
                store(message, message.get("user_id").getAsLong());
                stored.add(message);
            }
            JsonObject reply = new JsonObject();
            reply.add("messages", stored);
            return DriverApiServer.ok(reply);
        }
        if (api.equals("/chat/users")) {
            JsonArray result = new JsonArray();
            for (String id : query.getOrDefault("ids", "").split(",")) {
                if (id.isEmpty()) continue;
                long userId = Long.parseLong(id);
                String name = drivers.containsKey(userId) ? drivers.get(userId).name : users.get(userId);
                if (name == null) continue;
                JsonObject user = new JsonObject();
                user.addProperty("id", userId);
                user.addProperty("name", name);
                result.add(user);
            }
            JsonObject reply = new JsonObject();
            reply.add("users", result);
            return DriverApiServer.ok(reply);
        }
        return DriverApiServer.error(404, "not found");
    }

    private static DriverApiServer.Reply conversationReply(JsonObject conversation) {
        JsonObject reply = new JsonObject();
        reply.add("conversation", conversation.deepCopy());
        return DriverApiServer.ok(reply);
    }

    /** Newest first: the page before "before", or all after "after". */
    private DriverApiServer.Reply messagesReply(long conversationId, Map<String, String> query) {
        List<JsonObject> all = messages.get(conversationId);
        List<JsonObject> selected = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            long time = parse(all.get(i).get("server_timestamp").getAsString());
            if (query.containsKey("before") && time >= Long.parseLong(query.get("before"))) continue;
            if (query.containsKey("after") && time <= Long.parseLong(query.get("after"))) continue;
            selected.add(all.get(i));
        }
        boolean more = !query.containsKey("after") && selected.size() > PAGE_SIZE;
        JsonArray page = new JsonArray();
        for (JsonObject message : selected.subList(0, more ? PAGE_SIZE : selected.size())) page.add(message.deepCopy());
        JsonObject reply = new JsonObject();
        reply.add("messages", page);
        reply.addProperty("has_next_page", more);
        return DriverApiServer.ok(reply);
    }

    private static long parse(String timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(timestamp).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(timestamp, e);
        }
    }
}
