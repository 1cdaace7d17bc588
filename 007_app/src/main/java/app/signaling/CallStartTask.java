/*
 * Completes a pending video call start, using the server's reply matched by requestId against
 * client.calls2ById. On success, the task stores the callId and roomToken on the call, joins the
 * room, and registers the call in calls2ByCallId, which is where CallEndTask finds it. It then
 * reports CALLING. On failure, it passes r and the server message to onError. Either way, the
 * pending entry is removed.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideo;

import app.state.MilatroRequests;
import app.socket.SocketEvent;

import org.json.JSONException;

public final class CallStartTask implements Runnable {
    public final SocketEvent socketEvent;
    public final MilatroClient client;

    public CallStartTask(SocketEvent socketEvent, MilatroClient client) {
        this.socketEvent = socketEvent;
        this.client = client;
    }

    @Override
    public final void run() {
        socketEvent.parse();

        try {
            // If the event has no data, both r and requestId default to 0.
            int r = socketEvent.data != null ? socketEvent.data.getInt("r") : 0;
            int requestId = socketEvent.data != null ? socketEvent.data.getInt("requestId") : 0;

            MilatroCall2 call = client.calls2ById.get(requestId);
            // A reply whose requestId has no pending call is dropped, and nothing is removed.
            if (call == null) {
                return;
            }

            MilatroCall2.MilatroCallListener listener = call.callListener;
            if (r == 0) {
                String callId = (socketEvent.data != null) ? socketEvent.data.getString("callId") : null;
                // The call was already ended locally, so end it on the server as well
                if (call.getCallStatus() == 487) {
                    // This return comes before joinRoom, so the call never enters a room and is
                    // never added to calls2ByCallId.
                    MilatroRequests.endVideoRoomCall(client, callId);
                    client.calls2ById.remove(requestId);
                    return;
                }

                String roomId = socketEvent.data != null ? socketEvent.data.getString("roomId") : null;
                String roomToken = (socketEvent.data != null) ? socketEvent.data.getString("roomToken") : null;
                call.callId = callId;
                call.roomToken = roomToken;
                MilatroVideo.joinRoom(client, call);

                // The call is registered under callId after joinRoom, so a later call-end event
                // for this callId can reach it.
                client.calls2ByCallId.put(callId, call);

                if (listener != null) {
                    listener.onSignalingStateChange(call, MilatroCall2.SignalingState.CALLING, "Calling", -1, "");
                }
            } else {
                if (listener != null) {
                    // If the message field is absent, optString gives an empty string.
                    String message = socketEvent.data != null ? socketEvent.data.optString("message", "") : "";
                    listener.onError(call, r, message);
                }
            }

            // This runs after both the success and failure branches, so each answered requestId is
            // looked up only once.
            client.calls2ById.remove(requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
