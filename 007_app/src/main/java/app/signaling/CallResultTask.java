/*
 * Handles the server's result code r for a request on an existing call. When r is 0, the task
 * completes the StatusListener stored in SdkState under the event's requestId. When r is 1 or 2,
 * it reports an error to the listener of the MilatroCall found under callId (not MilatroCall2).
 * Any other r value is ignored. JSON errors are printed.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.StatusListener;

import app.state.SdkState;
import app.socket.SocketEvent;

import org.json.JSONException;

public final class CallResultTask implements Runnable {
    public final SocketEvent socketEvent;
    public final MilatroClient client;

    public CallResultTask(SocketEvent socketEvent, MilatroClient client) {
        this.socketEvent = socketEvent;
        this.client = client;
    }

    @Override
    public final void run() {
        socketEvent.parse();

        try {
            // If the event has no data, r defaults to 0, so the task takes the success branch with
            // requestId 0.
            int r      = socketEvent.data != null ? socketEvent.data.getInt("r") : 0;
            String callId = socketEvent.data != null ? socketEvent.data.getString("callId") : null;

            if (r == 0) {
                int requestId = socketEvent.data != null ? socketEvent.data.getInt("requestId") : 0;
                // Unlike DtmfTask, this branch does not remove the listener from statusListeners
                // after notifying it.
                StatusListener listener = SdkState.statusListeners.get(requestId);
                listener.onSuccess();
            } else if (r == 1 || r == 2) {
                MilatroCall call = client.callsByCallId.get(callId);
                if (call != null) {
                    String message = "";
                    if (r == 1) {
                        message = "This call does not exist on Milatro server.";
                    } else if (r == 2) {
                        message = "This call is answered from another device.";
                    }

                    MilatroCall.MilatroCallListener listener = call.callListener;
                    if (listener != null) {
                        // The code passed is the negated result, so r = 2 reaches onError as -2
                        // with the "answered from another device" message.
                        listener.onError(call, -r, message);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
