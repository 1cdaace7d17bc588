/*
 * Handles the server's reply to a message report, keyed by requestId, and does nothing unless a
 * StatusListener is registered in SdkState for that id. On success the listener is told first.
 * Then the message stored under the same id in client.messagesById has its local state set to 2,
 * its conversation is fetched from the server and reported as an UPDATE change, and the message
 * entry is dropped.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import app.socket.SocketEvent;
import app.state.SdkState;
import chat.storage.ChatDatabase;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageReportTask implements Runnable {

    public final SocketEvent event;

    public final MilatroClient client;

    public MessageReportTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            JSONObject data = event.data;
            int status = data != null ? data.getInt("r") : 0;
            int requestId = data != null ? data.getInt("requestId") : 0;
            // A missing "r" or "requestId" throws JSONException before this lookup, so the reply
            // is only logged.
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (listener != null) {
                if (status == 0) {
                    listener.onSuccess();
                    Message message = client.messagesById.get(requestId);
                    if (message != null) {
                        ChatDatabase db = ChatDatabase.getInstance(client.context);
                        db.updateMessageState(2, message.getSequence(),
                                message.getConversationId(), client.getUserId(),
                                message.getMsgType().getValue());
                        // The fetch is asynchronous: the change event arrives in the callback,
                        // possibly after this task has removed the message entry, which the
                        // callback does not use.
                        client.getConversationFromServer(message.getConversationId(),
                                new CallbackListener<Conversation>() {
                                    @Override
                                    public final void onSuccess(Conversation conversation) {
                                        ChangeEventListener changeListener = client.changeEventListener;
                                        if (changeListener != null) {
                                            MilatroChange change = new MilatroChange(
                                                    MilatroChange.Type.UPDATE, conversation);
                                            changeListener.onChangeEvent(change);
                                        }
                                    }
                                });
                        client.messagesById.remove(Integer.valueOf(requestId));
                    }
                } else {
                    // Every nonzero status gives the same error, code -1 with fixed text, whatever
                    // the server sent.
                    listener.onError(new MilatroError(-1, "Failed to send a message report."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
