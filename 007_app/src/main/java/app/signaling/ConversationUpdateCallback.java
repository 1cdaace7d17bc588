/*
 * Receives the result of a conversation fetch and forwards it as an UPDATE change to the change
 * listener captured at construction, doing nothing when that listener is null. The data argument
 * must be a Conversation, otherwise the cast throws ClassCastException.
 */
package app.signaling;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class ConversationUpdateCallback extends CallbackListener {
    public final ChangeEventListener listener;

    public ConversationUpdateCallback(ChangeEventListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object data) {
        Conversation conversation = (Conversation) data;
        if (listener != null) {
            listener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
        }
    }
}
