/*
 * Handles a server notice that a call has ended. The task looks up the call by its id, marks it
 * ended with status code 487, and tells the call's listener. It then terminates the call. A
 * payload without a call id is logged and changes nothing.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;

import app.socket.SocketEvent;

public final class CallEndedTask implements Runnable {

    private final SocketEvent event;
    private final MilatroClient client;

    public CallEndedTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        // parse must run first because the fields read below come from event.data.
        event.parse();
        try {
            String callId = event.data != null ? event.data.getString("callId") : null;
            MilatroCall milatroCall = client.callsByCallId.get(callId);
            // An id with no matching call ends the task quietly, with no listener notified.
            if (milatroCall == null)
                return;
            milatroCall.signalingState = MilatroCall.SignalingState.ENDED;
            milatroCall.statusCode = 487;
            // App-to-phone calls get "Bye" as the reason text and other calls get an empty string;
            // both use code -1.
            if (milatroCall.callListener != null) {
                if (milatroCall.isAppToPhoneCall()) {
                    milatroCall.callListener.onSignalingStateChange(milatroCall, MilatroCall.SignalingState.ENDED, "Ended", -1, "Bye");
                } else {
                    milatroCall.callListener.onSignalingStateChange(milatroCall, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
                }
            }
            // This runs after the listener call, so the listener still sees the call before it is
            // torn down.
            milatroCall.terminate(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
