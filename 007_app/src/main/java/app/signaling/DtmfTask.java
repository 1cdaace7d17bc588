/*
 * Completes the StatusListener waiting on a DTMF send. The task reads requestId and the result
 * code r, calls onSuccess when r is 0, and otherwise calls onError with r as the error code.
 * Replies with no registered listener are ignored.
 */
package app.signaling;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.state.SdkState;
import app.socket.SocketEvent;

import org.json.JSONException;

public final class DtmfTask implements Runnable {
    public final SocketEvent socketEvent;

    public DtmfTask(SocketEvent socketEvent) {
        this.socketEvent = socketEvent;
    }

    @Override
    public final void run() {
        socketEvent.parse();

        try {
            int requestId = socketEvent.data != null ? socketEvent.data.getInt("requestId") : 0;
            int r         = socketEvent.data != null ? socketEvent.data.getInt("r") : 0;

            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (listener != null) {
                if (r == 0) {
                    listener.onSuccess();
                } else {
                    listener.onError(new MilatroError(r, "Failed to send a DTMF"));
                }

                // The listener is removed after it is notified, so a second reply with the same
                // requestId finds nothing and does nothing.
                SdkState.statusListeners.remove(requestId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
