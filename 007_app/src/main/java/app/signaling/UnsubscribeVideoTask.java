/*
 * Reports the result of a video unsubscribe request to the StatusListener stored in SdkState under
 * the reply's requestId. An r of 0 gives success; any other value gives an error carrying r and
 * either the server's message or a default text.
 */
package app.signaling;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import app.state.SdkState;
import app.socket.SocketEvent;

import org.json.JSONException;

public final class UnsubscribeVideoTask implements Runnable {

    public final SocketEvent event;

    public UnsubscribeVideoTask(SocketEvent event) {
        this.event = event;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            // If there is no data, r is -1, so any listener under requestId 0 is told of a
            // failure.
            int r = event.data != null ? event.data.getInt("r") : -1;
            int requestId = event.data != null ? event.data.getInt("requestId") : 0;
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    statusListener.onError(new MilatroError(r, event.data != null ? event.data.optString("message", "Failed to unsubscribe the video track") : "Failed to unsubscribe the video track"));
                }
            }
        } catch (JSONException e) {
            // A malformed reply leaves the listener uncalled, and the listener is not removed on
            // any path here.
            e.printStackTrace();
        }
    }
}
