/*
 * Ends a video call that the server reports as ended. The task parses the event, looks up the
 * MilatroCall2 registered under the event's callId, marks it ENDED with status code 487, and tells
 * its listener. It then leaves the call's room, if it has one, and releases the call. An unknown
 * callId does nothing, and a JSON error is only printed.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroRoom;

import app.socket.SocketEvent;

import org.json.JSONException;

public final class CallEndTask implements Runnable {
    public final SocketEvent socketEvent;
    public final MilatroClient client;

    public CallEndTask(SocketEvent socketEvent, MilatroClient client) {
        this.socketEvent = socketEvent;
        this.client = client;
    }

    @Override
    public final void run() {
        socketEvent.parse();

        try {
            String callId = socketEvent.data != null ? socketEvent.data.getString("callId") : null;

            MilatroCall2 call = client.calls2ByCallId.get(callId);
            if (call != null) {
                call.signalingState = MilatroCall2.SignalingState.ENDED;
                // CallStartTask checks for 487 through getCallStatus, and on that value ends the
                // call on the server instead of joining its room.
                call.statusCode = 487;
                MilatroCall2.MilatroCallListener listener = call.callListener;
                if (listener != null) {
                    listener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, "Ended", -1, "");
                }

                MilatroRoom sr = call.room;
                if (sr != null){
                    // RoomLeaveListener's onSuccess is empty, so the outcome of leaving the room
                    // is not reported.
                    sr.leave(true, new RoomLeaveListener());
                }
                call.release();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
