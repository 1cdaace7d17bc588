/*
 * Reports the result of an unpublish request to the status listener registered under its request
 * id. Result code 0 calls onSuccess. Any other code calls onError with that code and the server's
 * message, or a default text when none is given.
 */
package app.signaling;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.socket.SocketEvent;
import app.state.SdkState;

public final class UnpublishVideoTrackTask implements Runnable {
    private final SocketEvent event;

    public UnpublishVideoTrackTask(SocketEvent event) {
        this.event = event;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            int r = event.data.getInt("r");
            int requestId = event.data.getInt("requestId");
            // A request with no registered listener is handled without reporting anything.
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                // Success
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    String message = "Failed to unpublish the video track";
                    if (event.data != null) {
                        // optString returns the default text when "message" is absent.
                        message = event.data.optString("message", message);
                    }
                    statusListener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
