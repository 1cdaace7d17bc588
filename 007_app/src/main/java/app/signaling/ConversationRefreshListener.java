/*
 * Callback for a conversation fetch that reports the fetched conversation as an UPDATE change to
 * client.changeEventListener. The listener is read when the fetch succeeds, and if none is set at
 * that point the result is dropped.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class ConversationRefreshListener extends CallbackListener<Conversation> {

    public final MilatroClient client;

    public ConversationRefreshListener(MilatroClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(Conversation conversation) {
        ChangeEventListener changeListener = client.changeEventListener;
        if (changeListener != null) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
            changeListener.onChangeEvent(change);
        }
    }

}
