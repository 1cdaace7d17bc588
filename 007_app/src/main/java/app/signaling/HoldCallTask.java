/*
 * Reports a hold or unhold reply to the StatusListener found by requestId, with success on code 0
 * and otherwise an error holding the code and a fixed text.
 */
package app.signaling;

import app.socket.SocketEvent;
import app.state.SdkState;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class HoldCallTask implements Runnable {
    public final SocketEvent event;

    public HoldCallTask(SocketEvent event) {
        this.event = event;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            JSONObject payload = event.data;
            int r_int = payload != null ? payload.getInt("r") : 0;
            int reqId = payload != null ? payload.getInt("requestId") : 0;
            StatusListener listener = SdkState.statusListeners.get(reqId);
            if (r_int == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // The server's own message is not read here, so every failure carries the same
                    // text whatever the payload says.
                    listener.onError(new MilatroError(r_int, "Failed to hold/unhold the call."));
                }
            }
        } catch (JSONException e) {
            // A missing "r" or "requestId" is only printed, and the listener hears nothing.
            e.printStackTrace();
        }
    }
}
