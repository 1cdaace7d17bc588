/*
 * Receives the conversation fetched after a message edit. It emits an UPDATE change for that
 * conversation only when the edited message is the conversation's last message. Otherwise nothing
 * is sent, because MessageEditHandler has already reported the message update itself.
 */
package app.signaling;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class MessageEditCallback extends CallbackListener {
    public final Message message;
    public final ChangeEventListener listener;

    public MessageEditCallback(Message message, ChangeEventListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object o) {
        Conversation conv = (Conversation) o;
        // The comparison calls equals on the message id, so the message id must not be null.
        if (message.getId().equals(conv.getLastMsgId())) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conv);
            if (listener != null) {
                listener.onChangeEvent(change);
            }
        }
    }
}
