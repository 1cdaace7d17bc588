/*
 * Resolves a generic request reply. It looks up the status listener by requestId and calls
 * onSuccess for code 0, or otherwise onError with the code and the reply's message. Replies with
 * no registered listener are ignored.
 */
package app.signaling;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.socket.SocketEvent;
import app.state.SdkState;

import org.json.JSONException;

public final class SimpleStatusTask implements Runnable {
    private final SocketEvent event;

    public SimpleStatusTask(SocketEvent event) {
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
                // A reply without message text is reported as "Error", whereas StatusTask passes
                // null in that case.
                statusListener.onError(new MilatroError(r, event.data != null ? event.data.optString("message", "Error") : "Error"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
