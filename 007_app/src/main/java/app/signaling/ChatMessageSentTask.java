/*
 * Finishes sending a chat message once the server acknowledges it. run parses the event, finds the
 * StatusListener that SdkState keeps under the event's requestId, and branches on the result code
 * r. On 0 it reports success and stores the server's sequence for the current user in the
 * conversation. It then rewrites the local message row found by localDbId with the server id, time
 * and sequence in state SENT, emits an UPDATE change, and refetches the conversation through
 * ConversationUpdateCallback. Any other r goes to the listener as a MilatroError, and a
 * JSONException is only printed.
 */
package app.signaling;

import app.socket.SocketEvent;
import app.state.SdkState;
import chat.storage.ChatDatabase;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

public final class ChatMessageSentTask implements Runnable {
    public final SocketEvent event;
    public final MilatroClient client;

    public ChatMessageSentTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();

        try {
            // With null data both r and requestId default to 0, which selects the success branch.
            int r = (event.data != null) ? event.data.getInt("r") : 0;
            int requestId = (event.data != null) ? event.data.getInt("requestId") : 0;

            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                ChatDatabase db = ChatDatabase.getInstance(client.context);
                // Success is reported before any database work, so the listener hears success even
                // if a later step throws or the message row is missing.
                if (statusListener != null) statusListener.onSuccess();

                String convId = (event.data != null) ? event.data.getString("convId") : null;
                String localDbId = (event.data != null) ? event.data.getString("localDbId") : null;
                String msgId = (event.data != null) ? event.data.getString("msgId") : null;
                int seq = (event.data != null) ? event.data.getInt("seq") : 0;
                long createdAt = (event.data != null) ? event.data.getLong("created") : 0;

                // Both paths put seq in both sequence arguments, and a user not yet in the
                // conversation is inserted with role MEMBER.
                boolean isParticipant = db.isParticipant(convId, client.getUserId());
                if (isParticipant) {
                    db.updateParticipantSeqs(convId, client.getUserId(), seq, seq);
                } else {
                    db.insertParticipant(convId, client.getUserId(), seq, seq, User.Role.MEMBER);
                }

                Message msg = db.getMessage(convId, localDbId, client.getUserId(), true);
                // Without a stored row for localDbId the task ends here, with no change event and
                // no conversation refetch.
                if (msg == null) return;
                msg.conversationId = convId;
                msg.localId = localDbId;
                msg.id = msgId;
                msg.setCreatedAt(createdAt);
                msg.updateAt = createdAt;
                msg.sequence = seq;
                msg.setState(Message.State.SENT);

                db.updateMessageByLocalId(msg);
                ChangeEventListener listener = client.changeEventListener;
                if (listener != null) {
                    listener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, msg));
                }

                client.getConversationFromServer(convId, new ConversationUpdateCallback(listener));
            } else {
                if (statusListener != null) {
                    statusListener.onError(new MilatroError(r, "Failed to send a message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
