/*
 * Resolves a generic request reply by requestId. Code 0 calls the listener's onSuccess, and any
 * other code calls onError with the code and the optional message. A reply with no registered
 * listener causes no call.
 */
package app.signaling;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.socket.SocketEvent;
import app.state.SdkState;

import org.json.JSONException;

public final class StatusTask implements Runnable {
    private final SocketEvent event;

    public StatusTask(SocketEvent event) {
        this.event = event;
    }

    @Override
    public void run() {
        event.parse();
        try {
            Integer r = event.data != null ? event.data.getInt("r") : null;
            Integer requestId = event.data != null ? event.data.getInt("requestId") : null;
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else if (statusListener != null) {
                // Here "message" is optional: a nonzero r without it still reaches the listener
                // with a null message.
                statusListener.onError(new MilatroError(r, event.data != null ? event.data.optString("message", null) : null));
            }
        } catch (JSONException e) {
            // A reply that lacks an integer r or requestId stops here without calling any
            // listener.
            e.printStackTrace();
        }
    }
}
