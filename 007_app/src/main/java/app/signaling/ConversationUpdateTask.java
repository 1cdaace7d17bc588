/*
 * Runnable that finishes a conversation update request once the server replies. It first parses
 * the event itself. With r equal to 0, it notifies the StatusListener, writes the Conversation
 * that was stored in SdkState.objects under the same requestId to ChatDatabase, and emits an
 * UPDATE change. With any other r, it only reports the error code.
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
import org.json.JSONObject;

public final class ConversationUpdateTask implements Runnable {
    private final SocketEvent event;
    private final MilatroClient client;

    public ConversationUpdateTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public void run() {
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
                // The cast expects the object saved under this requestId to be a Conversation. The
                // locally held object is what gets persisted, not data from the reply.
                Conversation conversation = (Conversation) SdkState.objects.get(requestId);
                ChatDatabase.getInstance(client.context).updateConversation(conversation);
                ChangeEventListener changeEventListener = client.changeEventListener;
                if (changeEventListener != null) {
                    changeEventListener.onChangeEvent(
                            new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                }

            } else {
                if (statusListener != null) {
                    // A nonzero r, for example 5, reaches the listener as MilatroError(5, ...)
                    // with a fixed text, and the conversation is neither written nor announced.
                    statusListener.onError(new MilatroError(r, "Failed to update the conversation."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
