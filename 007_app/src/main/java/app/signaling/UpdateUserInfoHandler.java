/*
 * Completes a pending user-info update by reporting the server's result r to the status listener
 * stored under the echoed request id; 0 means success.
 */
package app.signaling;

import app.state.SdkState;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.socket.SocketEvent;

import org.json.JSONException;

public final class UpdateUserInfoHandler extends RequestHandler {
    @Override
    public void handle(final MilatroClient client, final SocketEvent event) {
        /**
         * Cập nhật thong tin user
         */
        event.parse();

        try {
            int r = event.getSafeInt("r");
            int requestId = event.getSafeInt("requestId");
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (statusListener != null) {
                if (r == 0) {
                    statusListener.onSuccess();
                } else {
                    // Any nonzero r is passed through as the error code, but with a fixed message
                    // rather than one from the server.
                    statusListener.onError(new MilatroError(r,"Failed to update user info."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
