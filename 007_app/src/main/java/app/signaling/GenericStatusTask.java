/*
 * Turns a server status reply into a call on the StatusListener stored under the reply's
 * requestId. Result code 0 means success; any other code becomes a MilatroError carrying that code
 * and the server's text.
 */
package app.signaling;

import app.socket.SocketEvent;
import app.state.SdkState;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class GenericStatusTask implements Runnable {
    public final SocketEvent event;

    public GenericStatusTask(SocketEvent event) {
        this.event = event;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            JSONObject payload = event.data;
            // A null payload reads as code 0 and requestId 0, so only a listener stored under 0
            // would be told of success.
            int r_int = payload != null ? payload.getInt("r") : 0;
            int requestId = payload != null ? payload.getInt("requestId") : 0;
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (r_int == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                // A missing "message" reads as null, and the listener is still called.
                String message = payload != null ? payload.optString("message", null) : null;
                if (listener != null) {
                    listener.onError(new MilatroError(r_int, message));
                }
            }
        } catch (JSONException e) {
            // A missing "r" or "requestId" lands here: the trace is printed and no listener is
            // called.
            e.printStackTrace();
        }
    }
}
