/*
 * Reports that a user is typing in a conversation. It builds a User from userId and an optional
 * displayName, then fetches the conversation from the server. When the fetch yields a
 * conversation, it passes both to the client's typing listener. A missing convId or userId throws
 * JSONException, which is only logged.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.common.MessageUtils;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

import app.socket.SocketEvent;
import org.json.JSONException;
import org.json.JSONObject;

public final class TypingEventTask implements Runnable {

    public final SocketEvent event;

    public final MilatroClient client;

    public TypingEventTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            JSONObject data = event.data;
            String convId = data != null ? data.getString("convId") : null;
            String userId = data != null ? data.getString("userId") : null;
            String displayName = data != null ? data.optString("displayName") : "";
            final User user = new User(userId);
            // An absent displayName gives an empty string, so the name is set only when the event
            // carries one.
            if (!MessageUtils.isEmpty(displayName)) {
                user.setName(displayName);
            }
            client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                @Override
                public final void onSuccess(Conversation conversation) {
                    if (conversation != null) {
                        // The listener is read when the fetch completes, not when the event
                        // arrived.
                        UserTypingEventListener typingListener = client.userTypingListener;
                        if (typingListener != null) {
                            typingListener.onTyping(conversation, user);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
