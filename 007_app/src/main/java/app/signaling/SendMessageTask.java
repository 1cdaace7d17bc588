/*
 * Passes the outcome of a send-message request to the StatusListener stored under its requestId.
 * Failures use the payload's "message" text, or a default text when that key is absent.
 */
package app.signaling;

import app.socket.SocketEvent;
import app.state.SdkState;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class SendMessageTask implements Runnable {
    public final SocketEvent event;

    public SendMessageTask(SocketEvent event) {
        this.event = event;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            JSONObject payload = event.data;
            // With a null payload both values fall back to 0, which counts as success.
            int r_int = payload != null ? payload.getInt("r") : 0;
            int requestId = payload != null ? payload.getInt("requestId") : 0;
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (r_int == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    String errorMessage = "Failed to send message";
                    if (payload != null) {
                        errorMessage = payload.optString("message", errorMessage);
                    }
                    listener.onError(new MilatroError(r_int, errorMessage));
                }
            }
        } catch (JSONException e) {
            // A missing "r" or "requestId" ends here with only a printed trace; no listener is
            // called.
            e.printStackTrace();
        }
    }
}
