/*
 * Reports that a user stopped typing in a conversation. The task builds a User from the event's
 * userId and optional displayName. It then fetches the conversation from the server, and once the
 * fetch succeeds it calls the typing listener's onEndTyping. The notification depends on the
 * fetch: if no conversation arrives, nothing is reported.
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

public final class UserTypingStopTask implements Runnable {
    public final SocketEvent socketEvent;
    public final MilatroClient client;

    public UserTypingStopTask(SocketEvent socketEvent, MilatroClient client) {
        this.socketEvent = socketEvent;
        this.client = client;
    }

    @Override
    public final void run() {
        socketEvent.parse();

        try {
            String convId = socketEvent.data != null ? socketEvent.data.getString("convId") : null;
            String userId = socketEvent.data != null ? socketEvent.data.getString("userId") : null;
            // optString returns an empty string when displayName is absent.
            String userName = socketEvent.data != null ? socketEvent.data.optString("displayName") : "";
            final User user = new User(userId);
            // The name is set only when MessageUtils.isEmpty reports it non-empty, so an absent
            // displayName leaves the User with just its id.
            if (!MessageUtils.isEmpty(userName)) {
                user.setName(userName);
            }
            client.getConversationFromServer(convId, new CallbackListener() {
                @Override
                public void onSuccess(Object o) {
                    Conversation conv = (Conversation) o;
                    if (conv != null) {
                        // The listener is read when the fetch completes, not when the event
                        // arrived, so a listener changed in between is the one notified.
                        UserTypingEventListener userTypingEventListener = client.userTypingListener;
                        if (userTypingEventListener != null) {
                            userTypingEventListener.onEndTyping(conv, user);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
