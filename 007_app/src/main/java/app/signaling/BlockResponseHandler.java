/*
 * Handles the reply to a block request by looking up the StatusListener that
 * SdkState.statusListeners holds under the reply's requestId, then calling onSuccess when r is 0
 * or onError otherwise. If no listener is registered, the reply is dropped without notice.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.socket.SocketEvent;
import app.state.SdkState;

import org.json.JSONException;
import org.json.JSONObject;

public final class BlockResponseHandler extends RequestHandler {
    @Override
    public void handle(MilatroClient client, SocketEvent event) {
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
                    // Any nonzero r, for example 3, becomes the error code, paired with a fixed
                    // message.
                    statusListener.onError(new MilatroError(r, "Fail to block"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
