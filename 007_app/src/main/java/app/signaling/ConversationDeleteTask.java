/*
 * Handles the server's reply to a conversation delete request. On result code 0 it removes the
 * conversation from the local chat database, along with its messages for the current user and all
 * of its participant rows. It then sends a DELETE change event and calls the request's status
 * listener. Any other code goes only to the status listener as an error carrying that code. The
 * status listener is found in SdkState.statusListeners by the reply's requestId.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import app.socket.SocketEvent;
import app.state.SdkState;
import chat.storage.ChatDatabase;

import org.json.JSONException;

public final class ConversationDeleteTask implements Runnable {
    private final SocketEvent event;
    private final MilatroClient client;

    public ConversationDeleteTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public void run() {
        event.parse();
        try {
            Integer r = event.data != null ? event.data.getInt("r") : null;
            Integer requestId = event.data != null ? event.data.getInt("requestId") : null;
            // A requestId with no registered listener is not an error; the listener calls below
            // are simply skipped.
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                String convId = event.data != null ? event.data.getString("convId") : null;
                // The conversation is read before it is deleted so that the DELETE change event
                // can still carry its data.
                Conversation conversation = ChatDatabase.getInstance(client.context).getConversation(convId, client.getUserId());
                ChatDatabase.getInstance(client.context).deleteConversation(convId, client.getUserId());
                ChatDatabase.getInstance(client.context).writeDb.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?", new String[]{convId, client.getUserId()});
                // Participant rows are matched by conversation only, so they are removed for every
                // user, unlike messages, which are filtered by user_id.
                ChatDatabase.getInstance(client.context).writeDb.execSQL("DELETE FROM participants WHERE conversation_id = ?", new String[]{convId});
                ChangeEventListener changeEventListener = client.changeEventListener;
                if (changeEventListener != null) {
                    changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, conversation));
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // The server's result code becomes the error code; the message text is fixed.
                    listener.onError(new MilatroError(r, "Failed to delete the conversation"));
                }
            }
        } catch (JSONException e) {
            // A missing or non-integer r, requestId or convId ends up here, and no listener is
            // called.
            e.printStackTrace();
        }
    }
}
