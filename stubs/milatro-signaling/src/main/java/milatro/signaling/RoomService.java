// Stand-in for the Milatro signaling server: video rooms, their media server side, and room calls.
package milatro.signaling;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import milatro.signaling.SignalingServer.Connection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rooms joined by token, with their members and published tracks. Each published or subscribed
 * track negotiates its own peer connection with the media server part: the offer is answered
 * with the same m-lines, a subscriber's answer carrying the publisher's stream, and one loopback
 * candidate follows. Room calls create a room for caller and callee.
 */
public class RoomService {
    final SignalingServer server;
    final Map<String, Room> rooms = new ConcurrentHashMap<>();
    final Map<String, RoomCall> roomCalls = new ConcurrentHashMap<>();

    public static class Room {
        public final String id;
        public final Map<String, Connection> members = new ConcurrentHashMap<>();
        /** Published tracks by server id: their JSON and the msid lines of their stream. */
        public final Map<String, JSONObject> tracks = new ConcurrentHashMap<>();
        final Map<String, String> msid = new ConcurrentHashMap<>();
        /** Server peer connections by id: the server track they carry. */
        final Map<String, String> peerConnections = new ConcurrentHashMap<>();

        Room(String id) {
            this.id = id;
        }
    }

    static class RoomCall {
        final String id;
        final Room room;
        final Connection caller;
        final String callee;

        RoomCall(String id, Room room, Connection caller, String callee) {
            this.id = id;
            this.room = room;
            this.caller = caller;
            this.callee = callee;
        }
    }

    public RoomService(SignalingServer server) {
        this.server = server;
        server.on("VIDEO_ENDPOINT_JOIN_ROOM", this::join);
        server.on("VIDEO_LEFT_ROOM", this::leave);
        server.on("VIDEO_PUBLISH_TRACK", this::publish);
        server.on("VIDEO_UNPUBLISH_TRACK", this::unpublish);
        server.on("VIDEO_SUBSCRIBE_TRACK", this::subscribe);
        server.on("VIDEO_UNSUBSCRIBE_TRACK", (c, r) -> c.send("VIDEO_UNSUBSCRIBE_TRACK", c.reply(r, 0)));
        server.on("VIDEO_ENDPOINT_CANDIDATE", this::endpoint);
        server.on("VIDEO_ROOM_MEDIA_STATE", (c, r) -> { });
        server.on("VIDEO_ROOM_SEND_MSG", this::message);
        server.on("VIDEO_ROOM_MAKE_CALL", this::makeCall);
        server.on("VIDEO_ROOM_CALL_STATE", this::callState);
        server.on("VIDEO_ROOM_END_CALL", this::endCall);
    }

    /** A room of the given id, made if new, and a token that lets a client join it. */
    public String roomToken(String roomId) {
        rooms.computeIfAbsent(roomId, Room::new);
        return "room:" + roomId;
    }

    public Room room(String roomId) {
        return rooms.get(roomId);
    }

    private void join(Connection c, JSONObject request) throws JSONException {
        String token = request.optString("roomToken");
        Room room = token.startsWith("room:") ? rooms.get(token.substring(5)) : null;
        if (room == null) {
            c.send("VIDEO_ENDPOINT_JOIN_ROOM", c.reply(request, 1));
            return;
        }
        JSONArray users = new JSONArray();
        for (String userId : room.members.keySet()) {
            users.put(new JSONObject().put("userId", userId));
        }
        JSONArray tracks = new JSONArray();
        for (JSONObject track : room.tracks.values()) {
            tracks.put(track);
        }
        room.members.put(c.userId, c);
        c.send("VIDEO_ENDPOINT_JOIN_ROOM", c.reply(request, 0).put("roomId", room.id).put("permissionControlRoom", true)
                .put("permissionPublish", true).put("permissionSubscribe", true).put("record", false)
                .put("users", users).put("tracks", tracks));
        toOthers(room, c, "VIDEO_ROOM_JOINED_FROM_SERVER", new JSONObject().put("roomId", room.id)
                .put("user", new JSONObject().put("userId", c.userId)));
    }

    void toOthers(Room room, Connection from, String type, JSONObject body) {
        for (Connection member : room.members.values()) {
            if (member != from) {
                member.send(type, body);
            }
        }
    }

    private void leave(Connection c, JSONObject request) throws JSONException {
        Room room = rooms.get(request.optString("roomId"));
        c.send("VIDEO_LEFT_ROOM", c.reply(request, room != null ? 0 : 1).put("roomId", request.optString("roomId")));
        if (room != null && room.members.remove(c.userId) != null) {
            for (String trackId : room.tracks.keySet()) {
                if (c.userId.equals(room.tracks.get(trackId).optString("userPublish"))) {
                    removeTrack(room, trackId);
                }
            }
            toOthers(room, c, "VIDEO_ROOM_LEFT_FROM_SERVER", new JSONObject().put("roomId", room.id)
                    .put("user", new JSONObject().put("userId", c.userId)).put("reason", "left"));
        }
    }

    private void publish(Connection c, JSONObject request) throws JSONException {
        Room room = rooms.get(request.optString("roomId"));
        if (room == null || !room.members.containsKey(c.userId)) {
            c.send("VIDEO_PUBLISH_TRACK", c.reply(request, 1).put("message", "Not in the room."));
            return;
        }
        String trackId = "track-" + server.ids.incrementAndGet();
        String pcId = "pc-" + server.ids.incrementAndGet();
        room.peerConnections.put(pcId, trackId);
        room.tracks.put(trackId, new JSONObject().put("serverId", trackId).put("audio", request.optBoolean("audio"))
                .put("video", request.optBoolean("video")).put("screen", request.optBoolean("screen"))
                .put("isPlayer", false).put("userPublish", c.userId));
        c.send("VIDEO_PUBLISH_TRACK", c.reply(request, 0).put("serverTrackId", trackId).put("roomId", room.id).put("serverPcId", pcId));
        toOthers(room, c, "VIDEO_TRACK_ADDED_FROM_SERVER", new JSONObject().put("roomId", room.id).put("track", room.tracks.get(trackId)));
    }

    private void removeTrack(Room room, String trackId) throws JSONException {
        JSONObject track = room.tracks.remove(trackId);
        if (track != null) {
            toOthers(room, null, "VIDEO_TRACK_REMOVED_FROM_SERVER", new JSONObject().put("roomId", room.id)
                    .put("track", new JSONObject().put("serverId", trackId)));
        }
    }

    private void unpublish(Connection c, JSONObject request) throws JSONException {
        Room room = rooms.get(request.optString("roomId"));
        String trackId = request.optString("serverTrackId");
        boolean own = room != null && room.tracks.containsKey(trackId)
                && c.userId.equals(room.tracks.get(trackId).optString("userPublish"));
        c.send("VIDEO_UNPUBLISH_TRACK", c.reply(request, own ? 0 : 1));
        if (own) {
            removeTrack(room, trackId);
        }
    }

    private void subscribe(Connection c, JSONObject request) throws JSONException {
        Room room = rooms.get(request.optString("roomId"));
        String trackId = request.optString("serverTrackId");
        if (room == null || !room.tracks.containsKey(trackId)) {
            c.send("VIDEO_SUBSCRIBE_TRACK", c.reply(request, 1).put("message", "No such track."));
            return;
        }
        String pcId = "pc-" + server.ids.incrementAndGet();
        room.peerConnections.put(pcId, trackId);
        c.send("VIDEO_SUBSCRIBE_TRACK", c.reply(request, 0).put("serverTrackId", trackId).put("serverPcId", pcId).put("roomId", room.id));
    }

    /**
     * The SDP offer of a track's peer connection gets the media server's answer and candidate;
     * candidates from the client need no reply.
     */
    private void endpoint(Connection c, JSONObject request) throws JSONException {
        Room room = rooms.get(request.optString("roomId"));
        JSONObject data = request.optJSONObject("data");
        if (room == null || data == null || !data.has("sdp")) {
            return;
        }
        String pcId = request.optString("serverPcId");
        String trackId = room.peerConnections.get(pcId);
        String offer = data.getString("sdp");
        boolean publishing = request.optBoolean("isLocal");
        if (publishing && trackId != null) {
            StringBuilder lines = new StringBuilder();
            for (String line : offer.split("\r\n")) {
                if (line.startsWith("m=") || line.startsWith("a=msid:")) {
                    lines.append(line).append("\r\n");
                }
            }
            room.msid.put(trackId, lines.toString());
        }
        StringBuilder answer = new StringBuilder();
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("a=msid:")) {
                continue;
            }
            // The answer is the offer echoed line by line with a=setup:actpass turned into
            // a=setup:active, so it keeps the client's own ice-ufrag, ice-pwd and fingerprint
            // lines; an answer from a real WebRTC endpoint would carry that endpoint's own ICE
            // credentials and DTLS fingerprint instead.
            answer.append(line.replace("a=setup:actpass", "a=setup:active")).append("\r\n");
            if (line.startsWith("m=") && !publishing && trackId != null) {
                answer.append(msidFor(room.msid.get(trackId), line.substring(2, line.indexOf(' '))));
            }
        }
        String localTrackId = request.optString("localTrackId");
        c.send("VIDEO_ENDPOINT_SDP_FROM_SERVER", new JSONObject().put("localTrackId", localTrackId).put("roomId", room.id)
                .put("serverPeerConnectionId", pcId).put("data", new JSONObject().put("type", "answer").put("sdp", answer.toString())));
        JSONObject candidate = new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + (30000 + server.ids.incrementAndGet()) + " typ host");
        c.send("VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER", new JSONObject().put("localTrackId", localTrackId).put("roomId", room.id)
                .put("data", candidate.toString()));
    }

    /** The publisher's msid lines of one media kind, from the m-line/msid lines kept of its offer. */
    private static String msidFor(String published, String kind) {
        StringBuilder out = new StringBuilder();
        String current = "";
        if (published != null) {
            for (String line : published.split("\r\n")) {
                if (line.startsWith("m=")) {
                    current = line.substring(2, line.indexOf(' '));
                } else if (current.equals(kind)) {
                    out.append(line).append("\r\n");
                }
            }
        }
        return out.toString();
    }

    private void message(Connection c, JSONObject request) throws JSONException {
        Room room = rooms.get(request.optString("roomId"));
        boolean member = room != null && room.members.containsKey(c.userId);
        c.send("VIDEO_ROOM_SEND_MSG", c.reply(request, member ? 0 : 1));
        if (member) {
            toOthers(room, c, "VIDEO_ROOM_MSG_FROM_SERVER", new JSONObject().put("roomId", room.id)
                    .put("fromUser", new JSONObject().put("userId", c.userId)).put("msg", request.opt("msg")));
        }
    }

    private void makeCall(Connection c, JSONObject request) throws JSONException {
        String to = request.optString("to");
        if (!server.isOnline(to)) {
            c.send("VIDEO_ROOM_MAKE_CALL", c.reply(request, 1).put("message", "The callee is not online."));
            return;
        }
        String callId = "roomcall-" + server.ids.incrementAndGet();
        Room room = new Room("room-" + callId);
        rooms.put(room.id, room);
        roomCalls.put(callId, new RoomCall(callId, room, c, to));
        String token = roomToken(room.id);
        c.send("VIDEO_ROOM_MAKE_CALL", c.reply(request, 0).put("callId", callId).put("roomId", room.id).put("roomToken", token));
        server.sendToUser(to, "VIDEO_ROOM_CALL_INVITE", new JSONObject().put("callId", callId).put("fromNumber", c.userId)
                .put("toNumber", to).put("video", request.optBoolean("video")).put("fromAlias", c.userId).put("toAlias", to)
                .put("roomId", room.id).put("roomToken", token).put("customDataFromYourServer", request.optString("customData")));
    }

    private void callState(Connection c, JSONObject request) throws JSONException {
        RoomCall call = roomCalls.get(request.optString("callId"));
        int code = request.optInt("code");
        c.send("VIDEO_ROOM_CALL_STATE", c.reply(request, call != null && call.callee.equals(c.userId) ? 0 : 1));
        if (call != null && call.callee.equals(c.userId)) {
            call.caller.send("VIDEO_ROOM_CALL_STATE_FROM_SERVER", new JSONObject().put("callId", call.id).put("code", code));
            if (code >= 400) {
                roomCalls.remove(call.id);
            }
        }
    }

    private void endCall(Connection c, JSONObject request) throws JSONException {
        RoomCall call = roomCalls.remove(request.optString("callId"));
        c.send("VIDEO_ROOM_END_CALL", c.reply(request, call != null ? 0 : 1));
        if (call == null) {
            return;
        }
        JSONObject ended = new JSONObject().put("callId", call.id).put("roomId", call.room.id);
        if (c == call.caller) {
            // Before the callee joined, the invitation is withdrawn; after, the call ends.
            String type = call.room.members.containsKey(call.callee) ? "VIDEO_ROOM_END_CALL_FROM_SERVER" : "VIDEO_ROOM_CALL_INVITE_CANCEL";
            server.sendToUser(call.callee, type, ended);
        } else {
            call.caller.send("VIDEO_ROOM_END_CALL_FROM_SERVER", ended);
        }
    }
}
