/*
 * Reports success to the status listener registered under the reply's request id. It never reads a
 * result code, so every reply handled here counts as a success.
 */
package app.signaling;

import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.socket.SocketEvent;
import app.state.SdkState;

public final class SimpleSuccessTask implements Runnable {
    private final SocketEvent event;

    public SimpleSuccessTask(SocketEvent event) {
        this.event = event;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            // A missing request id is logged and no listener is called.
            int requestId = event.data.getInt("requestId");
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (statusListener != null) {
                statusListener.onSuccess();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
