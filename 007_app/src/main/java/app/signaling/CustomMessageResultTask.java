package app.signaling;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.socket.SocketEvent;
import app.state.SdkState;

import org.json.JSONException;

public final class CustomMessageResultTask implements Runnable {

    private final SocketEvent socketEvent;

    public CustomMessageResultTask(SocketEvent socketEvent) {
        this.socketEvent = socketEvent;
    }

    @Override
    public final void run() {
        this.socketEvent.parse();
        try {
            // A missing "r" or "requestId" throws, and the listener is then never called or
            // removed.
            int r = this.socketEvent.data != null ? this.socketEvent.data.getInt("r") : 0;
            int requestId = this.socketEvent.data != null ? this.socketEvent.data.getInt("requestId") : 0;

            // Each listener fires at most once. It is removed after the result, and an unknown
            // requestId is ignored.
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (listener != null) {
                // r is 0 on success. Any other value is passed on as the error code.
                if (r == 0) {
                    listener.onSuccess();
                } else {
                    listener.onError(new MilatroError(r, "Failed to send a custom message."));
                }
                SdkState.statusListeners.remove(requestId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
