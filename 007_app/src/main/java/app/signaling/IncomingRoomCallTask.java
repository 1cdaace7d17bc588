/*
 * Builds a MilatroCall2 from an incoming room-call event and offers it to the client's connection
 * listener. The callId is checked against calls2ByCallId first so a call already known is not
 * announced again. callId, fromNumber, toNumber, roomId and roomToken are required, and a missing
 * one throws JSONException, which is printed and ends the task without a callback. The new call is
 * not put into calls2ByCallId here.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroConnectionListener;

import app.socket.SocketEvent;

import org.json.JSONException;

public final class IncomingRoomCallTask implements Runnable {
    public final SocketEvent event;
    public final MilatroClient client;

    public IncomingRoomCallTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            String callId = event.data != null ? event.data.getString("callId") : null;
            MilatroCall2 call = client.calls2ByCallId.get(callId);
            // A second event for the same callId is ignored, since the earlier call object already
            // exists.
            if (call != null)
                return;
            String from = event.data != null ? event.data.getString("fromNumber") : null;
            String to = event.data != null ? event.data.getString("toNumber") : null;
            boolean isVideoCall = event.getBoolean("video");
            String fromAlias = event.data != null ? event.data.optString("fromAlias", "") : "";
            String toAlias = event.data != null ? event.data.optString("toAlias", "") : "";
            // The alias and custom-data fields use optString with an empty default, so their
            // absence never aborts the setup.
            String customData = event.data != null ? event.data.optString("customDataFromYourServer", "") : "";
            // Only read so that a missing roomId aborts the call setup
            if (event.data != null) {
                event.data.getString("roomId");
            }
            String roomToken = event.data != null ? event.data.getString("roomToken") : null;
            call = new MilatroCall2(client, callId, from, to);
            call.setVideoCall(isVideoCall);
            call.fromAlias = fromAlias;
            call.toAlias = toAlias;
            call.roomToken = roomToken;
            call.customData = customData;
            MilatroConnectionListener l = client.connectionListener;
            if (l != null) {
                l.onIncomingCall2(call);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
