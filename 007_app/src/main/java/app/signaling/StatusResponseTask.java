/*
 * Reports a generic request result to the status listener registered under requestId, passing a
 * non-zero r together with the server's message, or Error when the server sends none.
 */
package app.signaling;

import app.state.SdkState;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import app.socket.SocketEvent;

import org.json.JSONException;

final class StatusResponseTask implements Runnable {

    private final SocketEvent socketEvent;

    StatusResponseTask(SocketEvent socketEvent) {
        this.socketEvent = socketEvent;
    }

    @Override
    public void run() {
        socketEvent.parse();
        try {
            // With no data at all, r and requestId both default to 0, so the event counts as a
            // success for request id 0; a present data object missing either key throws, and the
            // exception is only printed.
            int r = (socketEvent.data != null) ? socketEvent.data.getInt("r") : 0;// 0 not error
            int requestId = (socketEvent.data != null) ? socketEvent.data.getInt("requestId") : 0;

            StatusListener statusListener = SdkState.statusListeners.get(requestId);

            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    statusListener.onError(new MilatroError(r,
                            socketEvent.data != null ? socketEvent.data.optString("message", "Error") : "Error"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
