/*
 * Reacts to a server notice that a live chat request was not answered in time by flagging the
 * cached request and telling the live chat listener.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.LiveChatEventListener;

import app.socket.SocketEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets timedOut on the ChatRequest stored under convId and calls onTimeoutAnswerChat. Unknown convIds are
 * ignored.
 */
public final class ChatAnswerTimeoutHandler extends RequestHandler {
    @Override
    public void handle(MilatroClient client, SocketEvent event) {
        event.parse();
        try {
            JSONObject data = event.data;
            String convId = data != null ? data.getString("convId") : null;
            ChatRequest chatRequest = client.chatRequestsById.get(convId);
            if (chatRequest != null) {
                chatRequest.timedOut = true;
                // Storing the request again keeps it in chatRequestsById with timedOut set, so
                // later lookups by convId see the timeout.
                client.chatRequestsById.put(convId, chatRequest);
                // The listener is read into a local once, so the null check and the call below act
                // on the same reference even if the client field changes in between.
                LiveChatEventListener liveChatEventListener = client.liveChatEventListener;
                if (liveChatEventListener != null) {
                    liveChatEventListener.onTimeoutAnswerChat(chatRequest);
                }
            }

        } catch (JSONException e) {
            // A payload without a convId key ends here with a printed stack trace and no callback.
            e.printStackTrace();
        }
    }
}
