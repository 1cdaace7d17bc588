/*
 * Handles the server's notice that a live-chat conversation waited too long in the queue. It
 * refetches the conversation by the event's convId and passes it to the client's live-chat
 * listener.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListener;

import app.socket.SocketEvent;

import org.json.JSONException;

public final class TimeoutInQueueHandler extends RequestHandler {
    @Override
    public void handle(final MilatroClient client, final SocketEvent event) {
        /**
         * Hết thời gian chờ trong hàng đợi
         */
        event.parse();

        try {
            String convId = event.getSafeString("convId");
            client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                    // The listener is read when the fetch succeeds, not when the event arrives,
                    // and nothing is reported for a null conversation.
                    if (conversation != null) {
                        LiveChatEventListener liveChatEventListener = client.liveChatEventListener;
                        if (liveChatEventListener != null) {
                            liveChatEventListener.onTimeoutInQueue(conversation);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
