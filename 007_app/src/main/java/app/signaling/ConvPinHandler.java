/*
 * Applies a pin or unpin event to the locally stored conversation and runs synchronously inside
 * handle, not on the executor. The handler reads msgId, convId and isPin and loads the
 * conversation from ChatDatabase for the current user. It sets or clears pinnedMsgId, saves the
 * conversation, and emits an UPDATE change for it. An unknown conversation is ignored, and JSON
 * errors are printed.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import chat.storage.ChatDatabase;
import app.socket.SocketEvent;

import org.json.JSONException;

public final class ConvPinHandler extends RequestHandler {

    @Override
    public final void handle(final MilatroClient client, final SocketEvent socketEvent) {
        socketEvent.parse();

        try {
            String msgId           = socketEvent.data != null ? socketEvent.data.getString("msgId") : null;
            String convId          = socketEvent.data != null ? socketEvent.data.getString("convId") : null;
            // If the event has no data, isPin is false and the event is handled as an unpin.
            boolean isPin          = socketEvent.data != null && socketEvent.data.getBoolean("isPin");

            Conversation conv = ChatDatabase.getInstance(client.context).getConversation(convId, client.getUserId());
            if (conv != null) {
                if (isPin) {
                    conv.pinnedMsgId = msgId;
                } else {
                    // Unpinning stores an empty string, not null, so readers of pinnedMsgId see ""
                    // when nothing is pinned.
                    conv.pinnedMsgId = "";
                }
                ChatDatabase.getInstance(client.context).updateConversation(conv);

                ChangeEventListener changeEventListener = client.changeEventListener;
                if (changeEventListener != null) {
                    changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
