/*
 * Reports the outcome of a send-call-info request to the status listener registered under the
 * event's requestId. It calls onSuccess when r is 0, and otherwise onError with r and a fixed
 * message. A JSONException, such as a missing r or requestId, is printed and no listener is
 * called.
 */
package app.signaling;

import app.state.SdkState;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import app.socket.SocketEvent;

import org.json.JSONException;

final class SendCallInfoTask implements Runnable {

    private final SocketEvent socketEvent;

    SendCallInfoTask(SocketEvent socketEvent) {
        this.socketEvent = socketEvent;
    }

    @Override
    public void run() {
        socketEvent.parse();
        try {
            Integer r = socketEvent.data != null ? socketEvent.data.getInt("r") : null;
            Integer requestId = socketEvent.data != null ? socketEvent.data.getInt("requestId") : null;

            StatusListener statusListener = SdkState.statusListeners.get(requestId);

            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    statusListener.onError(new MilatroError(r, "Failed to send call info."));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
