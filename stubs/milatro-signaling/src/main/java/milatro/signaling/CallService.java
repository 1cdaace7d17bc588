// Stand-in for the Milatro signaling server: routing of one-to-one calls between app users.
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
 * A call rings every device of the callee; the device that answers becomes the call's device, and
 * only it gets the caller's SDP and candidates (kept until then). Answers,
 * hang-ups, call info and the callee's other devices are told as the SDK expects.
 */
public class CallService {
    final SignalingServer server;
    final Map<String, Call> calls = new ConcurrentHashMap<>();

    public static class Call {
        public final String id;
        final Connection caller;
        final String callee;
        Connection calleeDevice;
        public volatile int state;
        public volatile boolean held;
        public final List<String> dtmf = new CopyOnWriteArrayList<>();
        final List<JSONObject> waiting = new ArrayList<>();

        Call(String id, Connection caller, String callee) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
        }
    }

    public CallService(SignalingServer server) {
        this.server = server;
        server.on("CALL_START", this::start);
        server.on("CALL_SDP_CANDIDATE", this::signal);
        server.on("CALL_STATE", this::state);
        server.on("CALL_STOP", this::stop);
        server.on("CALL_DTMF", this::dtmf);
        server.on("CALL_INFO", this::info);
        server.on("HOLD", this::hold);
    }

    public Call call(String id) {
        return calls.get(id);
    }

    private void start(Connection c, JSONObject request) throws JSONException {
        String to = request.optString("to");
        if (!server.isOnline(to)) {
            c.send("CALL_START", c.reply(request, 4).put("message", "The callee is not online."));
            return;
        }
        Call call = new Call("call-" + server.ids.incrementAndGet(), c, to);
        calls.put(call.id, call);
        c.send("CALL_START", c.reply(request, 0).put("callId", call.id).put("toType", "internal")
                .put("peerToPeerCall", false).put("iceServers", new JSONArray())
                .put("customDataFromYourServer", request.optString("customData")));
        JSONObject invite = new JSONObject().put("callId", call.id).put("fromNumber", c.userId).put("toNumber", to)
                .put("fromInternal", true).put("video", request.optBoolean("video")).put("peerToPeerCall", false)
                .put("fromAlias", c.userId).put("toAlias", to).put("deviceId", c.deviceId)
                .put("customDataFromYourServer", request.optString("customData"));
        server.sendToUser(to, "CALL_START_FROM_SERVER", invite);
    }

    /** The other side of the call, as seen from the connection c; null before the callee rang. */
    private Connection peer(Call call, Connection c) {
        return c == call.caller ? call.calleeDevice : call.caller;
    }

    private void signal(Connection c, JSONObject request) throws JSONException {
        Call call = calls.get(request.optString("callId"));
        c.send("CALL_SDP_CANDIDATE", c.reply(request, call != null ? 0 : 1));
        if (call == null) {
            return;
        }
        JSONObject relay = new JSONObject().put("callId", call.id).put("type", request.optString("type"))
                .put("data", request.get("data").toString()).put("deviceId", c.deviceId);
        synchronized (call) {
            Connection to = peer(call, c);
            if (to == null) {
                call.waiting.add(relay);
            } else {
                to.send("CALL_SDP_CANDIDATE_FROM_SERVER", relay);
            }
        }
    }

    private void state(Connection c, JSONObject request) throws JSONException {
        Call call = calls.get(request.optString("callId"));
        if (call == null || !call.callee.equals(c.userId) || (call.calleeDevice != null && call.calleeDevice != c)) {
            c.send("CALL_STATE", c.reply(request, call == null ? 1 : 2).put("callId", request.optString("callId")));
            return;
        }
        int code = request.optInt("code");
        c.send("CALL_STATE", c.reply(request, 0).put("callId", call.id));
        synchronized (call) {
            call.state = code;
            // The device that answers gets the caller's signals, those kept so far first.
            if (code == 200) {
                call.calleeDevice = c;
                for (JSONObject waiting : call.waiting) {
                    c.send("CALL_SDP_CANDIDATE_FROM_SERVER", waiting);
                }
                call.waiting.clear();
            }
        }
        call.caller.send("CALL_STATE_FROM_SERVER", new JSONObject().put("callId", call.id).put("code", code).put("deviceId", c.deviceId));
        if (code == 200 || code >= 400) {
            JSONObject other = new JSONObject().put("type", "CALL_STATE")
                    .put("data", new JSONObject().put("callId", call.id).put("code", code));
            for (Connection device : server.connectionsOf(call.callee)) {
                if (device != c) {
                    device.send("MSG_FROM_OTHER_DEVICE", other);
                }
            }
        }
        if (code >= 400) {
            calls.remove(call.id);
        }
    }

    private void stop(Connection c, JSONObject request) throws JSONException {
        Call call = calls.remove(request.optString("callId"));
        c.send("CALL_STOP", c.reply(request, call != null ? 0 : 1).put("callId", request.optString("callId")));
        if (call != null) {
            call.state = 487;
            JSONObject stopped = new JSONObject().put("callId", call.id);
            if (c == call.caller) {
                for (Connection device : server.connectionsOf(call.callee)) {
                    device.send("CALL_STOP_FROM_SERVER", stopped);
                }
            } else {
                call.caller.send("CALL_STOP_FROM_SERVER", stopped);
            }
        }
    }

    private void dtmf(Connection c, JSONObject request) throws JSONException {
        Call call = calls.get(request.optString("callId"));
        if (call != null) {
            call.dtmf.add(request.optString("dtmf"));
        }
        c.send("CALL_DTMF", c.reply(request, call != null ? 0 : 1));
    }

    private void info(Connection c, JSONObject request) throws JSONException {
        Call call = calls.get(request.optString("callId"));
        Connection to = call != null ? peer(call, c) : null;
        c.send("CALL_INFO", c.reply(request, to != null ? 0 : 1));
        if (to != null) {
            to.send("CALL_INFO_FROM_SERVER", new JSONObject().put("callId", call.id).put("info", request.opt("info")));
        }
    }

    private void hold(Connection c, JSONObject request) throws JSONException {
        Call call = calls.get(request.optString("callId"));
        if (call != null) {
            call.held = request.optBoolean("hold");
        }
        c.send("HOLD", c.reply(request, call != null ? 0 : 1));
    }
}
