/*
 * Applies a remote message edit to the local copy and runs synchronously inside handle. The
 * handler extracts the new text, updates the stored message, and emits an UPDATE change for the
 * message. It then fetches the conversation from the server, and MessageEditCallback decides
 * whether the conversation also needs an UPDATE. If the message is not stored locally, nothing is
 * changed and nothing is fetched.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import chat.storage.ChatDatabase;
import app.socket.SocketEvent;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageEditHandler extends RequestHandler {

    @Override
    public final void handle(final MilatroClient client, final SocketEvent socketEvent) {
        socketEvent.parse();

        try {
            String convId     = socketEvent.data != null ? socketEvent.data.getString("convId") : null;
            String msgId      = socketEvent.data != null ? socketEvent.data.getString("msgId")  : null;
            String newContent = socketEvent.data != null ? socketEvent.data.getString("newContent") : null;
            // newContent is itself a JSON string, and only its "content" field becomes the text.
            // For example, {"content":"hi"} gives the text "hi".
            String text       = new JSONObject(newContent).getString("content");

            Message msg = ChatDatabase.getInstance(client.context).getMessage(convId, msgId, client.getUserId(), false);
            if (msg != null) {
                msg.text = text;
                // The message is saved before any listener is told, so listeners that read from
                // ChatDatabase see the new text.
                ChatDatabase.getInstance(client.context).updateMessageByMessageId(msg);

                ChangeEventListener changeEventListener = client.changeEventListener;
                if (changeEventListener != null) {
                    changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, msg));
                }

                // The same listener captured here is handed to the callback, so both change events
                // go to the listener that was set when the edit arrived.
                client.getConversationFromServer(convId, new MessageEditCallback(msg, changeEventListener));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
