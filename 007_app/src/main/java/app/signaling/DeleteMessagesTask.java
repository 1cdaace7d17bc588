/*
 * Handles the server's reply to a delete-messages request. On success it removes the listed
 * messages from the local chat database. When the conversation's newest message was among them, it
 * rewrites the conversation's preview and reports it as an UPDATE change. The StatusListener
 * registered under the reply's requestId in SdkState is then told of success, or of the server's
 * error code and message.
 */
package app.signaling;

import android.database.Cursor;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeleteMessagesTask implements Runnable {

    public final SocketEvent event;

    public final MilatroClient client;

    public DeleteMessagesTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            JSONObject data = event.data;
            // Status 0 means success; a missing "r" or "requestId" throws JSONException, which is
            // caught at the bottom, and the listener is never called.
            int status = data != null ? data.getInt("r") : 0;
            int requestId = data != null ? data.getInt("requestId") : 0;
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (status == 0) {
                ChatDatabase db = ChatDatabase.getInstance(client.context);
                String convId = data != null ? data.getString("convId") : null;
                JSONArray messageIds = null;
                try {
                    messageIds = data != null ? data.getJSONArray("messageIds") : null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If "messageIds" was missing or not an array, messageIds is still null here.
                if (messageIds == null) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    // Nothing is deleted in this case, yet the request is still reported to the
                    // listener as successful.
                    return;
                }
                String[] ids = new String[messageIds.length()];
                for (int i = 0; i < messageIds.length(); i++) {
                    ids[i] = messageIds.getString(i);
                }
                // Must run before deleteMessages, because afterwards the rows it reads no longer
                // exist and the comparison below would have nothing to match.
                long deletedCreatedAt = db.getMessageCreatedAt(convId, client.getUserId(), ids);
                long lastMsgCreatedAt = 0L;
                // Finds the newest server_created_at for this conversation and user, also before
                // the delete; with no rows, lastMsgCreatedAt stays 0.
                Cursor cursor = db.readDb.rawQuery(
                        "SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1",
                        new String[]{convId, client.getUserId()});
                if (cursor != null && cursor.moveToFirst()) {
                    lastMsgCreatedAt = cursor.getLong(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
                db.deleteMessages(convId, client.getUserId(), ids);
                // The newest message was among the deleted ones, so the conversation preview is refreshed
                if (deletedCreatedAt == lastMsgCreatedAt) {
                    // Example: if deletedCreatedAt and lastMsgCreatedAt are both 30 and a message
                    // at 20 remains, the preview takes that message's type and text.
                    Message latestMessage = db.getLatestMessage(convId, client.getUserId());
                    Conversation conversation = db.getConversation(convId, client.getUserId());
                    if (conversation != null) {
                        if (latestMessage != null) {
                            conversation.lastMsgType = latestMessage.getType();
                            conversation.text = latestMessage.getText();
                        } else {
                            // With no message left, the preview becomes an empty NOTIFICATION.
                            conversation.lastMsgType = Message.Type.NOTIFICATION;
                            conversation.text = "";
                        }
                        db.updateConversation(conversation);
                        ChangeEventListener changeListener = client.changeEventListener;
                        if (changeListener != null) {
                            MilatroChange change = new MilatroChange(
                                    MilatroChange.Type.UPDATE, conversation);
                            changeListener.onChangeEvent(change);
                        }
                    }
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                // optString with a null default keeps the message null when the server sends none;
                // the status code is passed on unchanged.
                String message = data != null ? data.optString("message", null) : null;
                if (listener != null) {
                    listener.onError(new MilatroError(status, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
