/*
 * Wraps a Conversation callback and forwards only onSuccess to the wrapped listener; any other
 * callback uses whatever CallbackListener itself defines.
 */
package app.signaling;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;

public final class ConversationCallbackWrapper extends CallbackListener<Conversation> {
    public final CallbackListener<Conversation> listener;

    public ConversationCallbackWrapper(CallbackListener<Conversation> listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Conversation conversation) {
        listener.onSuccess(conversation);
    }
}
