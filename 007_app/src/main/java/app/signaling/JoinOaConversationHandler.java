/*
 * Resolves a pending request by its requestId: the StatusListener registered in
 * SdkState.statusListeners gets onSuccess when r is 0 and onError with r and the server message
 * otherwise. Parsing runs on the calling thread rather than on an executor.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.socket.SocketEvent;

import org.json.JSONException;

import app.state.SdkState;

/** Delegates a generic success/error status response to the matching action listener. */
public final class JoinOaConversationHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        event.parse();
        try {
            Integer r = event.data != null ? event.data.getInt("r") : null;
            Integer requestId = event.data != null ? event.data.getInt("requestId") : null;
            // The listener is read, not removed, so its entry stays in the map after this
            // response.
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                String message = event.data == null ? "" : event.data.optString("message", "");
                if (listener != null) {
                    listener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
