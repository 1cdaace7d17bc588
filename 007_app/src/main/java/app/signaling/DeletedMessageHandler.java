/*
 * Handles the server's answer to a message deletion. It reports success or failure to the status
 * listener registered under the request id, then removes the listed messages from the local chat
 * database and announces the changes. Unlike the call and message-list handlers, it runs on the
 * thread that calls handle, including the database reads and writes. Each deleted message found
 * locally yields a DELETE change, followed by an UPDATE change for the conversation refetched from
 * the server.
 */
package app.signaling;

import app.state.SdkState;

import chat.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import app.socket.SocketEvent;

import org.json.JSONArray;
import org.json.JSONException;

public final class DeletedMessageHandler extends RequestHandler {
    @Override
    public void handle(final MilatroClient client, final SocketEvent event) {
        /**
         * Xoá tin nhắn
         */
        event.parse();

        try {
            int r = event.getSafeInt("r");
            int requestId = event.getSafeInt("requestId");
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            // A nonzero r means the deletion failed; the listener gets r and the server message,
            // and nothing is removed locally.
            if (r != 0) {
                if (statusListener != null) {
                    String message = event.getString("message");
                    statusListener.onError(new MilatroError(r, message));
                }
                return;
            }
            if (statusListener != null) {
                statusListener.onSuccess();
            }

            String convId = event.getSafeString("convId");

            JSONArray msgIds = null;
            try {
                msgIds = (JSONArray) event.get("msgIds");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (msgIds != null && msgIds.length() > 0) {
                String[] arrMessageId = new String[msgIds.length()];
                final ChangeEventListener changeEventListener = client.changeEventListener;
                for (int i = 0; i < msgIds.length(); i++) {
                    String messageId = msgIds.getString(i);
                    arrMessageId[i] = messageId;
                    /**
                     * Lấy tin nhắn trong database
                     */
                    Message message = ChatDatabase.getInstance(client.context).getMessage(convId, messageId, client.getUserId(), false);
                    // Each message is read before the batch delete below so the DELETE change can
                    // carry the full stored message. Ids not found locally still go into the
                    // delete list but produce no change event.
                    if (message != null) {
                        MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, message);
                        if (changeEventListener != null) {
                            changeEventListener.onChangeEvent(change);
                        }
                    }
                }

                /**
                 * Xoá tin nhắn trong database
                 */
                ChatDatabase.getInstance(client.context).deleteMessages(convId, client.getUserId(), arrMessageId);

                /**
                 * Cập nhật convsersation
                 */
                client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        // The conversation is fetched only after the local delete, so its UPDATE
                        // change reaches listeners after every DELETE change from this event.
                        MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                        if (changeEventListener != null) {
                            changeEventListener.onChangeEvent(change);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
