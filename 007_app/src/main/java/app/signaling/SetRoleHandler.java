/*
 * Reads the server's reply to a set-role request and tells the status listener stored under the
 * reply's request id whether it succeeded. On success, it also reloads the conversation named by
 * convId.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.socket.SocketEvent;
import app.state.SdkState;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the set-role reply inline, without an executor, then refreshes the conversation.
 */
public final class SetRoleHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        event.parse();
        try {
            JSONObject data = event.data;
            // Without data, both values default to 0, which counts as success. If r or requestId
            // is missing, getInt throws, and no listener is called.
            int status = data != null ? data.getInt("r") : 0;
            int requestId = data != null ? data.getInt("requestId") : 0;
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (status == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                // The conversation is refreshed even when no listener was registered, using a null
                // convId if the reply had no data.
                String convId = data != null ? data.getString("convId") : null;
                client.getConversationFromServer(convId, new ConversationRefreshListener(client));
            } else if (listener != null) {
                String message = data != null ? data.optString("message", "Error") : "Error";
                listener.onError(new MilatroError(status, message));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
