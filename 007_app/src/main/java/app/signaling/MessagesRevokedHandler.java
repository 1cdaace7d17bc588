/*
 * Removes revoked messages from the local store and announces the change. Unlike the
 * executor-based handlers, it runs on the calling thread. Each id gets a DELETE change for its
 * stored message, then all ids are deleted in one call. The conversation is then fetched from the
 * server and reported as an UPDATE change.
 */
package app.signaling;

import app.socket.SocketEvent;
import chat.storage.ChatDatabase;
import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONArray;
import org.json.JSONException;

public final class MessagesRevokedHandler extends RequestHandler {
    @Override
    public void handle(MilatroClient client, SocketEvent response) {
        response.parse();
        try {
            String convId = response.data != null ? response.data.getString("convId") : null;
            JSONArray msgIdsJson = (JSONArray) response.data.get("msgIds");
            // An empty list does nothing: no deletion, no server fetch.
            if (msgIdsJson != null && msgIdsJson.length() > 0) {
                String[] msgIds = new String[msgIdsJson.length()];
                // The listener is read once, so the later callback uses the listener present when
                // the event arrived, even if it changes later.
                ChangeEventListener changeEventListener = client.changeEventListener;
                for (int i = 0; i < msgIdsJson.length(); i++) {
                    String msgId = msgIdsJson.getString(i);
                    msgIds[i] = msgId;
                    // Each message is read before the deletion because the DELETE change carries
                    // the stored Message; ids not found locally get no change event but are still
                    // passed to deleteMessages.
                    Message message = ChatDatabase.getInstance(client.context).getMessage(convId, msgId, client.getUserId(), false);
                    if (message != null) {
                        MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, message);
                        if (changeEventListener != null) {
                            changeEventListener.onChangeEvent(change);
                        }
                    }
                }
                ChatDatabase.getInstance(client.context).deleteMessages(convId, client.getUserId(), msgIds);
                client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        // Only a successful fetch produces the UPDATE change.
                        MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                        ChangeEventListener listener;
                        if ((listener = changeEventListener) != null) {
                            listener.onChangeEvent(change);
                        }
                    }
                });
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
