package app.signaling;

import app.state.SdkState;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import socket.SocketEvent;

import org.json.JSONException;

/**
 * Generic handler that maps a response's r code onto the StatusListener registered for its
 * requestId.
 */
final class StatusResponseTask implements Runnable {

    private final SocketEvent socketEvent;

    StatusResponseTask(SocketEvent socketEvent) {
        this.socketEvent = socketEvent;
    }

    @Override
    public void run() {
        socketEvent.parse();
        try {
            // A null body makes r null, so the unboxing in r == 0 throws NullPointerException.
            Integer r = socketEvent.body != null ? socketEvent.body.getInt("r") : null;
            Integer requestId = socketEvent.body != null ? socketEvent.body.getInt("requestId") : null;

            StatusListener statusListener = SdkState.statusListeners.get(requestId);

            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                // The server's message is used if given, otherwise Error.
                if (statusListener != null) {
                    statusListener.onError(new MilatroError(r,
                            socketEvent.body != null ? socketEvent.body.optString("message", "Error") : "Error"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
