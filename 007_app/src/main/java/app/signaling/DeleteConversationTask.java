/*
 * Applies the server's answer to a delete-conversation request. It reports the result code to the
 * status listener registered under the event's requestId. On success it also removes the
 * conversation from the local chat database and announces the removal as a DELETE change event. A
 * non-zero result only reaches the listener and leaves local data untouched. A JSONException, such
 * as a missing r or requestId key, is printed and no listener is called.
 */
package app.signaling;

import app.state.SdkState;
import chat.storage.ChatDatabase;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;
import app.socket.SocketEvent;

import org.json.JSONException;

final class DeleteConversationTask implements Runnable {

    private final SocketEvent socketEvent;
    private final MilatroClient client;

    DeleteConversationTask(SocketEvent socketEvent, MilatroClient client) {
        this.socketEvent = socketEvent;
        this.client = client;
    }

    @Override
    public void run() {
        socketEvent.parse();
        try {
            Integer r = socketEvent.data != null ? socketEvent.data.getInt("r") : null;
            Integer requestId = socketEvent.data != null ? socketEvent.data.getInt("requestId") : null;

            StatusListener statusListener = SdkState.statusListeners.get(requestId);

            if (r == 0) {
                // Success is reported before the local row is deleted, so the listener runs while
                // the conversation is still stored.
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                String convId = socketEvent.data != null ? socketEvent.data.getString("convId") : null;
                ChatDatabase chatDatabase = ChatDatabase.getInstance(client.context);
                Conversation conversation = chatDatabase.getConversation(convId, client.getUserId());
                // The stored conversation is read first so the change event can carry it after the
                // delete; an id with no local row causes no delete and no event.
                if (conversation != null) {
                    chatDatabase.deleteConversation(convId, client.getUserId());
                    ChangeEventListener changeEventListener = client.changeEventListener;
                    if (changeEventListener != null) {
                        changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE,
                                conversation));
                    }
                }
            } else {
                if (statusListener != null) {
                    // The error keeps the server's code r and takes the server's message, or Error
                    // when none is sent.
                    statusListener.onError(new MilatroError(r,
                            socketEvent.data != null ? socketEvent.data.optString("message", "Error") : "Error"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
