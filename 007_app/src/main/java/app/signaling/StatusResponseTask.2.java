package app.signaling;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import app.state.SdkState;
import app.socket.SocketEvent;

import org.json.JSONException;

/**
 * Resolves a plain success-or-error reply to the status listener registered under its requestId.
 */
public final class StatusResponseTask implements Runnable {
    public final SocketEvent event;

    public StatusResponseTask(SocketEvent event) {
        this.event = event;
    }

    @Override
    public final void run() {
        event.consume();

        try {
            int r = (event.data != null) ? event.data.getInt("r") : 0;// 0 not error
            int requestId = (event.data != null) ? event.data.getInt("requestId") : 0;

            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    // The server message is used only on error, with "Error" when the field is
                    // absent.
                    String msg = (event.data != null) ? event.data.optString("message", "Error") : "Error";
                    statusListener.onError(new MilatroError(r, msg));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
