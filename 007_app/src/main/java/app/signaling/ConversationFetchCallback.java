/*
 * Callback for a conversation fetch started after a message update. It forwards the fetched
 * conversation to the change listener as an UPDATE, but only when the message it was built with is
 * still that conversation's last message.
 */
package app.signaling;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class ConversationFetchCallback extends CallbackListener {
    private final Message message;
    private final ChangeEventListener listener;

    public ConversationFetchCallback(Message message, ChangeEventListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void onSuccess(Object conversation) {
        Conversation conversationNew = (Conversation) conversation;
        // Because the ids are compared, a fetched conversation whose last message is some other
        // message produces no event.
        if (message.getId().equals(conversationNew.getLastMsgId())) {
            MilatroChange milatroChange =
                    new MilatroChange(MilatroChange.Type.UPDATE, conversationNew);
            if (listener != null) {
                listener.onChangeEvent(milatroChange);
            }
        }

    }
}
