/*
 * Completes a pin request. The reply's requestId ties it to the StatusListener in
 * SdkState.statusListeners and to the Message that the client cached in messagesById. On success,
 * the stored conversation is rewritten in ChatDatabase and reported as an UPDATE change.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import app.socket.SocketEvent;
import app.state.SdkState;
import chat.storage.ChatDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies a pin or unpin reply. On success, pinnedMsgId on the conversation of the message stored under
 * requestId becomes that message id when pinned, or "" when unpinned.
 */
public final class ConversationPinHandler extends RequestHandler {
    @Override
    public void handle(MilatroClient client, SocketEvent event) {
        event.parse();
        try {
            JSONObject data = event.data;
            int r = data.getInt("r");
            int requestId = data.getInt("requestId");
            boolean isPin = data.getBoolean("isPin");
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                // The message is looked up by the same requestId as the listener, and its entry is
                // removed below only when it was found.
                Message message = client.messagesById.get(requestId);
                if (message != null) {
                    // The conversation is loaded for the current user. If the database has no row,
                    // nothing is changed or reported, but the message entry is still dropped.
                    Conversation conv = ChatDatabase.getInstance(client.context).getConversation(message.getConversationId(), client.getUserId());
                    if (conv != null) {
                        // Example: pinning message m1 sets pinnedMsgId to m1, and unpinning sets
                        // it to the empty string rather than null.
                        conv.pinnedMsgId = isPin ? message.getId() : "";
                        ChatDatabase.getInstance(client.context).updateConversation(conv);
                        ChangeEventListener changeEventListener = client.changeEventListener;
                        if (changeEventListener != null) {
                            changeEventListener.onChangeEvent(
                                    new MilatroChange(MilatroChange.Type.UPDATE, conv));
                        }
                    }
                    client.messagesById.remove(Integer.valueOf(requestId));
                }

            } else {
                if (statusListener != null) {
                    // On failure, the server's message field is passed through, or null when the
                    // reply has none.
                    statusListener.onError(new MilatroError(r, data.optString("message", null)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
