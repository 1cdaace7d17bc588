// Stand-in for the Milatro signaling server: its conversations and messages.
package milatro.signaling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import milatro.signaling.SignalingServer.Connection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversations, their participants and numbered messages, kept in memory. Every change is sent
 * to the other participants' connections as the SDK's *_FROM_SERVER and notification events.
 */
public class ChatService {
    /** Message type codes of the SDK (Message.Type) that the service itself writes. */
    static final int NOTIFICATION = 100;
    static final int CREATE_CONVERSATION = 101;

    final SignalingServer server;
    final Map<String, Conv> conversations = new ConcurrentHashMap<>();
    /** Users each user has blocked. */
    final Map<String, List<String>> blocked = new ConcurrentHashMap<>();

    static class Participant {
        final String userId;
        String role;
        long seqReceived;
        long seqSeen;

        Participant(String userId, String role) {
            this.userId = userId;
            this.role = role;
        }
    }

    static class Msg {
        String id;
        String localDbId;
        long seq;
        int type;
        String from;
        long created;
        JSONObject content;
        boolean deleted;
    }

    static class Conv {
        String id;
        String name = "";
        boolean group;
        boolean distinct;
        String creator;
        long created;
        long lastUpdate;
        String oaId = "";
        String customData = "";
        int channelType;
        boolean ended;
        String pinMsgId = "";
        /** Live chat: the customer, the agent it is offered to, whether one took it. */
        String customer;
        String offeredTo;
        boolean answered;
        final List<Participant> participants = new CopyOnWriteArrayList<>();
        final List<Msg> messages = new CopyOnWriteArrayList<>();

        Participant participant(String userId) {
            for (Participant p : participants) {
                if (p.userId.equals(userId)) {
                    return p;
                }
            }
            return null;
        }

        Msg last() {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    public ChatService(SignalingServer server) {
        this.server = server;
        server.on("CHAT_CREATE_CONVERSATION", this::create);
        server.on("CHAT_MESSAGE", this::message);
        server.on("CHAT_MESSAGE_REPORT", this::report);
        server.on("CHAT_CONVERSATION_LOAD", this::loadConversations);
        server.on("GET_CONVERSATION", this::getConversations);
        server.on("CHAT_MESSAGE_LOAD", this::loadMessages);
        server.on("CHAT_USER_BEGIN_TYPING", (c, r) -> typing(c, r, "CHAT_USER_BEGIN_TYPING"));
        server.on("CHAT_USER_END_TYPING", (c, r) -> typing(c, r, "CHAT_USER_END_TYPING"));
        server.on("DELETE_MESSAGES", this::deleteMessages);
        server.on("CHAT_REVOKE_MESSAGE", this::revokeMessages);
        server.on("ADD_PARTICIPANTS", (c, r) -> changeParticipants(c, r, true));
        server.on("REMOVE_PARTICIPANTS", (c, r) -> changeParticipants(c, r, false));
        server.on("CHAT_BLOCK_USER", this::block);
        server.on("CHAT_UNREAD_CONVERSATION_COUNT", this::unreadCount);
        server.on("CHAT_DELETE_CONVERSATION", this::deleteConversation);
        server.on("CHAT_REQUEST_LOAD", this::chatRequests);
        server.on("CHAT_AGENT_RESPONSE", this::agentResponse);
        server.on("END_CHAT", this::endChat);
        server.on("CHAT_TRANSFER", this::transfer);
    }

    /** How long a live chat waits for an agent to answer, and in the queue for an agent at all. */
    public volatile long answerTimeoutMillis = 30000;
    public volatile long queueTimeoutMillis = 60000;
    private final java.util.concurrent.ScheduledExecutorService timers = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "live-chat-timers");
        t.setDaemon(true);
        return t;
    });

    /** The users userId has blocked in the conversation named blockUser. */
    public List<String> blockedBy(String userId) {
        List<String> list = blocked.get(userId);
        return list != null ? new ArrayList<>(list) : new ArrayList<String>();
    }

    Conv member(Connection c, String convId) {
        Conv conv = convId != null ? conversations.get(convId) : null;
        return conv != null && conv.participant(c.userId) != null ? conv : null;
    }

    void sendToOthers(Conv conv, Connection from, String type, JSONObject body) {
        for (Participant p : conv.participants) {
            for (Connection c : server.connectionsOf(p.userId)) {
                if (c != from) {
                    c.send(type, body);
                }
            }
        }
    }

    JSONObject userInfo(String userId) throws JSONException {
        return new JSONObject().put("user", userId).put("display_name", server.displayName(userId)).put("avatar_url", "");
    }

    JSONObject participantJson(Participant p) throws JSONException {
        return new JSONObject().put("user", p.userId).put("displayName", server.displayName(p.userId)).put("avatarUrl", "")
                .put("role", p.role).put("lastMsgSeqReceived", p.seqReceived).put("lastMsgSeqSeen", p.seqSeen);
    }

    JSONObject messageJson(Msg m) throws JSONException {
        return new JSONObject().put("id", m.id).put("localDbId", m.localDbId == null ? "" : m.localDbId).put("seq", m.seq)
                .put("type", m.type).put("user", m.from).put("created", m.created).put("senderInfo", userInfo(m.from))
                .put("content", m.deleted ? new JSONObject() : m.content).put("deleted", m.deleted);
    }

    /** How many messages of others forUser has not seen in conv. */
    static long unread(Conv conv, String forUser) {
        Participant me = conv.participant(forUser);
        long unread = 0;
        for (Msg m : conv.messages) {
            if (me != null && m.seq > me.seqSeen && !m.from.equals(forUser) && m.type != CREATE_CONVERSATION) {
                unread++;
            }
        }
        return unread;
    }

    /** A conversation as the conversation lists give it to one of its participants. */
    JSONObject convJson(Conv conv, String forUser) throws JSONException {
        Participant me = conv.participant(forUser);
        Msg last = conv.last();
        JSONArray participants = new JSONArray();
        for (Participant p : conv.participants) {
            participants.put(participantJson(p));
        }
        JSONObject json = new JSONObject().put("convId", conv.id).put("convName", conv.name).put("isGroup", conv.group)
                .put("isDistinct", conv.distinct).put("creator", conv.creator).put("created", conv.created)
                .put("lastUpdate", conv.lastUpdate).put("participants", participants).put("unread", unread(conv, forUser))
                .put("channelType", conv.channelType).put("ended", conv.ended).put("oaId", conv.oaId)
                .put("customData", conv.customData).put("pinMsgId", conv.pinMsgId)
                .put("lastMsgSeqReceived", me != null ? me.seqReceived : 0);
        if (last != null) {
            json.put("lastMsg", last.content).put("lastMsgId", last.id).put("lastMsgType", last.type)
                    .put("lastMsgSender", last.from).put("lastMsgSenderInfo", userInfo(last.from))
                    .put("lastTimeNewMsg", last.created).put("convLastSeq", last.seq);
        }
        return json;
    }

    Msg append(Conv conv, String from, int type, JSONObject content, String localDbId) {
        Msg m = new Msg();
        m.seq = conv.messages.size() + 1;
        m.id = conv.id + "-msg-" + m.seq;
        m.localDbId = localDbId;
        m.type = type;
        m.from = from;
        m.created = System.currentTimeMillis();
        m.content = content;
        conv.messages.add(m);
        conv.lastUpdate = m.created;
        Participant sender = conv.participant(from);
        if (sender != null) {
            sender.seqReceived = m.seq;
            sender.seqSeen = m.seq;
        }
        return m;
    }

    /** CHAT_MESSAGE_FROM_SERVER of a message, as its receivers get it. */
    JSONObject push(Conv conv, Msg m) throws JSONException {
        Participant sender = conv.participant(m.from);
        return new JSONObject().put("convId", conv.id).put("convName", conv.name).put("msgId", m.id).put("seq", m.seq)
                .put("createdTime", m.created).put("from", m.from).put("displayName", server.displayName(m.from))
                .put("avatarUrl", "").put("role", sender != null ? sender.role : "member").put("type", m.type)
                .put("message", m.content);
    }

    private void create(Connection c, JSONObject request) throws JSONException {
        List<String> ids = new ArrayList<>();
        ids.add(c.userId);
        JSONArray others = request.optJSONArray("participants");
        for (int i = 0; others != null && i < others.length(); i++) {
            if (!ids.contains(others.getString(i))) {
                ids.add(others.getString(i));
            }
        }
        boolean group = request.optBoolean("isGroup");
        if (request.optBoolean("distinct") && !group) {
            for (Conv existing : conversations.values()) {
                if (existing.distinct && !existing.group && existing.participants.size() == ids.size() && sameUsers(existing, ids)) {
                    JSONObject info = convJson(existing, c.userId).put("name", existing.name);
                    Msg last = existing.last();
                    JSONObject reply = c.reply(request, 2).put("group", existing.id).put("localDbId", request.optString("localDbId"))
                            .put("info", info).put("distinct", true).put("isGroup", false)
                            .put("lastMsg", last.content).put("lastMsgId", last.id).put("seq", last.seq)
                            .put("lastMsgSenderInfo", userInfo(last.from)).put("lastMsgType", last.type)
                            .put("channelType", existing.channelType);
                    c.send("CHAT_CREATE_CONVERSATION", reply);
                    return;
                }
            }
        }
        Conv conv = new Conv();
        conv.id = "conv-" + server.ids.incrementAndGet();
        conv.name = request.optString("name");
        conv.group = group;
        conv.distinct = request.optBoolean("distinct");
        conv.creator = c.userId;
        conv.created = System.currentTimeMillis();
        conv.oaId = request.optString("oaId");
        conv.customData = request.optString("customData");
        for (String id : ids) {
            conv.participants.add(new Participant(id, id.equals(c.userId) ? "admin" : "member"));
        }
        conversations.put(conv.id, conv);
        if (server.customers.containsKey(c.userId)) {
            conv.customer = c.userId;
            conv.channelType = 1;
            route(conv);
        }
        JSONArray names = new JSONArray();
        for (String id : ids) {
            names.put(id);
        }
        Msg first = append(conv, c.userId, CREATE_CONVERSATION, new JSONObject().put("creator", c.userId)
                .put("groupName", conv.name).put("participants", names), null);
        JSONArray participants = new JSONArray();
        for (Participant p : conv.participants) {
            participants.put(participantJson(p));
        }
        JSONObject lastMsg = new JSONObject().put("content", first.content).put("seq", first.seq).put("id", first.id)
                .put("type", first.type).put("senderInfo", userInfo(c.userId));
        c.send("CHAT_CREATE_CONVERSATION", c.reply(request, 0).put("convId", conv.id)
                .put("localDbId", request.optString("localDbId")).put("isGroup", conv.group).put("distinct", conv.distinct)
                .put("oaId", conv.oaId).put("customData", conv.customData).put("lastMsgType", first.type)
                .put("lastMsgSender", c.userId).put("channelType", conv.channelType).put("lastMsg", lastMsg)
                .put("participants", participants).put("lastUpdate", conv.lastUpdate));
        sendToOthers(conv, c, "CHAT_MESSAGE_FROM_SERVER", push(conv, first));
    }

    private static boolean sameUsers(Conv conv, List<String> ids) {
        for (String id : ids) {
            if (conv.participant(id) == null) {
                return false;
            }
        }
        return true;
    }

    private void message(Connection c, JSONObject request) throws JSONException {
        Conv conv = member(c, request.optString("convId"));
        if (conv == null) {
            c.send("CHAT_MESSAGE", c.reply(request, 1).put("message", "Conversation not found."));
            return;
        }
        for (Participant p : conv.participants) {
            List<String> theirBlocks = blocked.get(p.userId);
            if (!conv.group && theirBlocks != null && theirBlocks.contains(c.userId)) {
                c.send("CHAT_MESSAGE", c.reply(request, 2).put("message", "You are blocked."));
                return;
            }
        }
        Msg m = append(conv, c.userId, request.optInt("type"), request.getJSONObject("message"), request.optString("localDbId"));
        c.send("CHAT_MESSAGE", c.reply(request, 0).put("convId", conv.id).put("localDbId", m.localDbId)
                .put("msgId", m.id).put("seq", m.seq).put("created", m.created));
        sendToOthers(conv, c, "CHAT_MESSAGE_FROM_SERVER", push(conv, m));
    }

    private void report(Connection c, JSONObject request) throws JSONException {
        Conv conv = member(c, request.optString("convId"));
        if (conv == null) {
            c.send("CHAT_MESSAGE_REPORT", c.reply(request, 1));
            return;
        }
        Participant me = conv.participant(c.userId);
        long seq = request.optLong("lastMsgSeq");
        int status = request.optInt("status");
        me.seqReceived = Math.max(me.seqReceived, seq);
        if (status == 2) {
            me.seqSeen = Math.max(me.seqSeen, seq);
        }
        c.send("CHAT_MESSAGE_REPORT", c.reply(request, 0));
        sendToOthers(conv, c, "CHAT_MESSAGE_REPORT_FROM_SERVER", new JSONObject().put("convId", conv.id)
                .put("from", c.userId).put("lastMsgSeq", seq).put("status", status));
    }

    /** The user's conversations updated within the asked range, newest first. */
    private void loadConversations(Connection c, JSONObject request) throws JSONException {
        long greater = request.optLong("lastUpdateGreater");
        long smaller = request.optLong("lastUpdateSmaller", Long.MAX_VALUE);
        List<Conv> list = new ArrayList<>();
        for (Conv conv : conversations.values()) {
            if (conv.participant(c.userId) != null && conv.lastUpdate > greater && conv.lastUpdate < smaller) {
                list.add(conv);
            }
        }
        list.sort((a, b) -> Long.compare(b.lastUpdate, a.lastUpdate));
        boolean unreadOnly = request.optBoolean("unread");
        JSONArray array = new JSONArray();
        for (Conv conv : list) {
            JSONObject json = convJson(conv, c.userId);
            if ((!unreadOnly || json.getLong("unread") > 0) && array.length() < request.optInt("limit", Integer.MAX_VALUE)) {
                array.put(json);
            }
        }
        c.send("CHAT_CONVERSATION_LOAD", c.reply(request, 0).put("listConvs", array));
    }

    private void getConversations(Connection c, JSONObject request) throws JSONException {
        JSONArray array = new JSONArray();
        for (String id : request.optString("convIds").split(",")) {
            Conv conv = member(c, id.trim());
            if (conv != null) {
                array.put(convJson(conv, c.userId));
            }
        }
        c.send("GET_CONVERSATION", c.reply(request, array.length() > 0 ? 0 : 1).put("listConvs", array));
    }

    /** Messages with seqGreater < seq < seqSmaller, the newest limit of them, oldest first. */
    private void loadMessages(Connection c, JSONObject request) throws JSONException {
        Conv conv = member(c, request.optString("convId"));
        if (conv == null) {
            c.send("CHAT_MESSAGE_LOAD", c.reply(request, 1).put("convId", request.optString("convId")).put("msgs", new JSONArray()));
            return;
        }
        long greater = request.optLong("seqGreater");
        long smaller = request.optLong("seqSmaller", Long.MAX_VALUE);
        int limit = request.optInt("limit", Integer.MAX_VALUE);
        List<Msg> selected = new ArrayList<>();
        for (Msg m : conv.messages) {
            if (m.seq > greater && m.seq < smaller && (!m.deleted || request.optInt("loadDeletedMessage") == 1)) {
                selected.add(m);
            }
        }
        if (selected.size() > limit) {
            selected = "ASC".equalsIgnoreCase(request.optString("sort")) ? selected.subList(0, limit)
                    : selected.subList(selected.size() - limit, selected.size());
        }
        JSONArray msgs = new JSONArray();
        for (Msg m : selected) {
            msgs.put(messageJson(m));
        }
        c.send("CHAT_MESSAGE_LOAD", c.reply(request, 0).put("convId", conv.id).put("msgs", msgs).put("deletedStatus", 0));
    }

    private void typing(Connection c, JSONObject request, String type) throws JSONException {
        Conv conv = member(c, request.optString("convId"));
        c.send(type, c.reply(request, conv != null ? 0 : 1));
        if (conv != null) {
            sendToOthers(conv, c, type + "_NOTIFICATION", new JSONObject().put("convId", conv.id)
                    .put("userId", c.userId).put("displayName", server.displayName(c.userId)));
        }
    }

    /** Deletes messages for the asking user only: they are gone from that user's history. */
    private void deleteMessages(Connection c, JSONObject request) throws JSONException {
        Conv conv = member(c, request.optString("convId"));
        c.send("DELETE_MESSAGES", c.reply(request, conv != null ? 0 : 1).put("convId", request.optString("convId"))
                .put("messageIds", request.optJSONArray("messageIds")));
    }

    /** Revokes the asking user's own messages for everyone. */
    private void revokeMessages(Connection c, JSONObject request) throws JSONException {
        Conv conv = member(c, request.optString("convId"));
        JSONArray ids = request.optJSONArray("msgIds");
        JSONArray revoked = new JSONArray();
        for (int i = 0; conv != null && ids != null && i < ids.length(); i++) {
            for (Msg m : conv.messages) {
                if (m.id.equals(ids.getString(i)) && m.from.equals(c.userId)) {
                    m.deleted = true;
                    revoked.put(m.id);
                }
            }
        }
        c.send("CHAT_REVOKE_MESSAGE", c.reply(request, revoked.length() > 0 ? 0 : 1)
                .put("convId", request.optString("convId")).put("msgIds", revoked));
        if (revoked.length() > 0) {
            sendToOthers(conv, c, "CHAT_REVOKE_MESSAGE_FROM_SERVER", new JSONObject().put("convId", conv.id).put("msgIds", revoked));
        }
    }

    private void changeParticipants(Connection c, JSONObject request, boolean add) throws JSONException {
        String type = add ? "ADD_PARTICIPANTS" : "REMOVE_PARTICIPANTS";
        Conv conv = member(c, request.optString("convId"));
        if (conv == null || !conv.group) {
            c.send(type, c.reply(request, 1).put("message", "Not a group conversation of yours."));
            return;
        }
        JSONArray ids = request.optJSONArray("userIds");
        JSONArray changed = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.getString(i);
            Participant p = conv.participant(id);
            if (add && p == null) {
                p = new Participant(id, "member");
                conv.participants.add(p);
                changed.put(participantJson(p));
            } else if (!add && p != null) {
                conv.participants.remove(p);
                changed.put(participantJson(p));
            }
        }
        c.send(type, c.reply(request, 0).put("convId", conv.id).put(add ? "added" : "removed", changed));
    }

    private void block(Connection c, JSONObject request) throws JSONException {
        Conv conv = member(c, request.optString("blockUser"));
        if (conv == null) {
            c.send("CHAT_BLOCK_USER", c.reply(request, 1));
            return;
        }
        List<String> list = blocked.computeIfAbsent(c.userId, k -> new CopyOnWriteArrayList<>());
        for (Participant p : conv.participants) {
            if (!p.userId.equals(c.userId) && !list.contains(p.userId)) {
                list.add(p.userId);
            }
        }
        c.send("CHAT_BLOCK_USER", c.reply(request, 0));
    }

    private void unreadCount(Connection c, JSONObject request) throws JSONException {
        int count = 0;
        for (Conv conv : conversations.values()) {
            if (conv.participant(c.userId) != null && unread(conv, c.userId) > 0) {
                count++;
            }
        }
        c.send("CHAT_UNREAD_CONVERSATION_COUNT", c.reply(request, 0).put("count", count));
    }

    private void deleteConversation(Connection c, JSONObject request) throws JSONException {
        Conv conv = member(c, request.optString("convId"));
        if (conv != null) {
            conv.participants.remove(conv.participant(c.userId));
        }
        c.send("CHAT_DELETE_CONVERSATION", c.reply(request, conv != null ? 0 : 1).put("convId", request.optString("convId")));
    }

    // ---- live chat

    JSONObject chatRequest(Conv conv, String type) throws JSONException {
        return new JSONObject().put("convId", conv.id).put("customerId", conv.customer)
                .put("customerName", server.displayName(conv.customer)).put("channelType", conv.channelType).put("type", type);
    }

    /**
     * Offers a waiting live chat to the first online agent who has not had it; with none, the
     * customer is told after the queue timeout that no agent came.
     */
    void route(Conv conv) throws JSONException {
        for (String agent : server.agents) {
            if (server.isOnline(agent) && !agent.equals(conv.offeredTo)) {
                conv.offeredTo = agent;
                server.sendToUser(agent, "CHAT_ROUTE_TO_AGENT", chatRequest(conv, "normal"));
                timers.schedule(() -> answerTimeout(conv, agent), answerTimeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
                return;
            }
        }
        conv.offeredTo = null;
        timers.schedule(() -> queueTimeout(conv), queueTimeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private void answerTimeout(Conv conv, String agent) {
        if (!conv.answered && agent.equals(conv.offeredTo)) {
            try {
                server.sendToUser(agent, "TIMEOUT_ROUTE_TO_AGENT", new JSONObject().put("convId", conv.id));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void queueTimeout(Conv conv) {
        if (!conv.answered && conv.offeredTo == null) {
            try {
                server.sendToUser(conv.customer, "TIMEOUT_ROUTE_TO_QUEUE", new JSONObject().put("convId", conv.id));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void chatRequests(Connection c, JSONObject request) throws JSONException {
        JSONArray list = new JSONArray();
        for (Conv conv : conversations.values()) {
            if (!conv.answered && c.userId.equals(conv.offeredTo)) {
                list.put(chatRequest(conv, "normal"));
            }
        }
        c.send("CHAT_REQUEST_LOAD", c.reply(request, 0).put("chatRequests", list));
    }

    /** An agent takes or refuses the chat offered; the agent's other devices hear of it too. */
    private void agentResponse(Connection c, JSONObject request) throws JSONException {
        Conv conv = conversations.get(request.optString("convId"));
        if (conv == null || conv.answered || !c.userId.equals(conv.offeredTo)) {
            c.send("CHAT_AGENT_RESPONSE", c.reply(request, 1).put("message", "The chat request is not yours to answer."));
            return;
        }
        boolean answer = request.optBoolean("answer");
        JSONObject reply = c.reply(request, 0).put("convId", conv.id).put("answer", answer);
        c.send("CHAT_AGENT_RESPONSE", reply);
        for (Connection other : server.connectionsOf(c.userId)) {
            if (other != c) {
                other.send("CHAT_AGENT_RESPONSE", new JSONObject(reply.toString()).put("requestId", 0));
            }
        }
        if (answer) {
            conv.answered = true;
            conv.participants.add(new Participant(c.userId, "admin"));
            // Everyone, the agent's devices too, gets the conversation through a notification.
            Msg joined = append(conv, c.userId, NOTIFICATION, new JSONObject().put("type", "agentJoined").put("agent", c.userId), null);
            sendToOthers(conv, null, "CHAT_MESSAGE_FROM_SERVER", push(conv, joined));
        } else {
            route(conv);
        }
    }

    private void endChat(Connection c, JSONObject request) throws JSONException {
        Conv conv = member(c, request.optString("convId"));
        if (conv == null || conv.ended) {
            c.send("END_CHAT", c.reply(request, 1).put("message", "No open live chat."));
            return;
        }
        conv.ended = true;
        c.send("END_CHAT", c.reply(request, 0).put("convId", conv.id).put("endedby", c.userId));
        sendToOthers(conv, c, "CHAT_CONVERSATION_ENDED_NOTIFICATION", new JSONObject().put("convId", conv.id).put("endedby", c.userId));
    }

    /** Hands a live chat the agent serves over to another agent. */
    private void transfer(Connection c, JSONObject request) throws JSONException {
        Conv conv = member(c, request.optString("convId"));
        String to = request.optString("toUserId");
        if (conv == null || !server.agents.contains(to)) {
            c.send("CHAT_TRANSFER", c.reply(request, 1).put("convId", request.optString("convId")));
            return;
        }
        conv.offeredTo = to;
        conv.answered = false;
        JSONObject push = chatRequest(conv, "transfer").put("from", c.userId).put("fromUsername", server.displayName(c.userId)).put("fromAvatar", "");
        server.sendToUser(to, "CHAT_TRANSFER_FROM_SERVER", push);
        c.send("CHAT_TRANSFER", c.reply(request, 0).put("convId", conv.id));
    }
}
