/*
 * Runnable that applies a delivery or read receipt for a conversation. It passes the status,
 * lastMsgSeq and the SEND type to updateMessageState, moves the sender's participant sequence in
 * ChatDatabase, and then emits an UPDATE for the message at lastMsgSeq when its state moves
 * forward.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import app.socket.SocketEvent;
import chat.storage.ChatDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageStatusTask implements Runnable {
    private final SocketEvent event;
    private final MilatroClient client;

    public MessageStatusTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public void run() {
        event.parse();
        try {
            JSONObject data = event.data;
            String convId = data != null ? data.getString("convId") : null;
            int status = data.getInt("status");
            long lastMsgSeq = data.getLong("lastMsgSeq");

            ChatDatabase db = ChatDatabase.getInstance(client.context);
            final Message msg;
            // The message is read before updateMessageState runs, so it holds the stored state
            // from before this receipt, and the comparison below can see the change.
            msg = db.getMessageBySequence(convId, client.getUserId(), lastMsgSeq);

            db.updateMessageState(status, lastMsgSeq, convId, client.getUserId(), Message.MsgType.SEND.getValue());
            String from = data.getString("from");

            // status 1 marks delivery, status 2 marks reading
            if (db.isParticipant(convId, from)) {
                if (status == 1) {
                    db.updateLastReceivedSeq(convId, from, lastMsgSeq);
                } else if (status == 2) {
                    // Reads are written with a direct SQL update. For example, status 2 with
                    // sequence 40 sets last_msg_seen_seq to 40 for that participant.
                    db.writeDb.execSQL("UPDATE participants SET last_msg_seen_seq = ? WHERE conversation_id = ? AND user_id =? ", new String[]{String.valueOf(lastMsgSeq), convId, from});
                }
            }

            if (msg != null) {
                // A status other than 1 or 2 keeps INITIALIZE.
                Message.State statusEnum = Message.State.INITIALIZE;
                if (status == 1) {
                    statusEnum = Message.State.DELIVERED;
                } else if (status == 2) {
                    statusEnum = Message.State.READ;
                }
                // The event fires only when the new state's value is strictly higher, so a repeat
                // of the same receipt emits nothing.
                if (statusEnum.getValue() > msg.getState().getValue()) {
                    ChangeEventListener changeEventListener = client.changeEventListener;
                    if (changeEventListener != null) {
                        // The in-memory state is set only when a listener exists to receive it.
                        msg.setState(statusEnum);
                        changeEventListener.onChangeEvent(
                                new MilatroChange(MilatroChange.Type.UPDATE, msg));
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
