/*
 * Runnable that resolves a pending request from a generic reply. An r of 0 calls onSuccess on the
 * StatusListener registered under requestId, and any other r calls onError.
 */
package app.signaling;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.socket.SocketEvent;
import app.state.SdkState;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorResponseTask implements Runnable {
    private final SocketEvent event;

    public ErrorResponseTask(SocketEvent event) {
        this.event = event;
    }

    @Override
    public void run() {
        event.parse();
        try {
            JSONObject data = event.data;
            int r = data.getInt("r");
            int requestId = data.getInt("requestId");
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {

                    // The reply's message field is used when present, else the text Error. For
                    // example, r 2 with no message gives MilatroError(2, "Error").
                    statusListener.onError(
                            new MilatroError(r, data.optString("message", "Error")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
