/*
 * Completes a message update request. The reply's requestId selects both the StatusListener and
 * the Message cached in client.messagesById. On r equal to 0, the message gets a fresh updateAt,
 * is saved with updateMessageByMessageId and is reported as an UPDATE. Its conversation is then
 * fetched from the server, so ConversationFetchCallback can also report the conversation when this
 * message is its last one.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import app.socket.SocketEvent;
import app.state.SdkState;
import chat.storage.ChatDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageUpdateResponseHandler extends RequestHandler {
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
                Message message = client.messagesById.get(requestId);
                if (message != null) {
                    // updateAt comes from the local clock in milliseconds, not from the reply.
                    message.updateAt = System.currentTimeMillis();
                    ChatDatabase.getInstance(client.context).updateMessageByMessageId(message);
                    ChangeEventListener changeEventListener = client.changeEventListener;
                    if (changeEventListener != null) {
                        changeEventListener.onChangeEvent(
                                new MilatroChange(MilatroChange.Type.UPDATE, message));
                    }
                    // The callback receives the listener read above, which may be null; the fetch
                    // still runs either way.
                    ConversationFetchCallback callback =
                            new ConversationFetchCallback(message, changeEventListener);
                    client.getConversationFromServer(message.getConversationId(), callback);

                }
            } else {
                if (statusListener != null) {
                    // Errors carry the server's message when present, otherwise null.
                    statusListener.onError(new MilatroError(r, data.optString("message", null)));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
