/*
 * Handles the reply to an end live chat request. It uses the StatusListener registered in SdkState
 * under the requestId. An r of 0 reports success, marks the stored conversation ended, saves it
 * and tells the live chat listener who ended it. Any other r goes to onError with the server's
 * message.
 */
package app.signaling;

import app.socket.SocketEvent;
import app.state.SdkState;
import chat.storage.ChatDatabase;
import com.milatro.MilatroClient;
import com.milatro.common.MessageUtils;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

import org.json.JSONException;

public final class EndLiveChatHandler extends RequestHandler {

    @Override
    public void handle(MilatroClient client, SocketEvent response) {
        // All handling, including parse(), runs on the client's executor, not the calling
        // thread.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                response.parse();
                try {
                    Integer r = response.data != null ? response.data.getInt("r") : null;
                    Integer requestId = response.data != null ? response.data.getInt("requestId") : null;
                    StatusListener statusListener = SdkState.statusListeners.get(requestId);
                    // onSuccess fires before the conversation is looked up, so the request counts
                    // as successful even when no local conversation exists.
                    if (r == 0) {
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }
                        String convId = response.data != null ? response.data.getString("convId") : null;
                        String endedBy = response.data != null ? response.data.optString("endedby", "") : "";
                        ChatDatabase chatDb = ChatDatabase.getInstance(client.context);
                        Conversation conversation = chatDb.getConversation(convId, client.getUserId());
                        // A conversation that is missing locally or already ended produces no
                        // onConversationEnded, so a repeated end event for the same conversation
                        // is reported at most once.
                        if (conversation == null || conversation.isEnded()) {
                            return;
                        }
                        // The ended flag is saved to the database before the listener is told, so
                        // a listener that reads the store sees the conversation as ended.
                        conversation.ended = true;
                        chatDb.updateConversation(conversation);
                        // without an "endedby" value the current user is reported as the one who ended it
                        User endedByUser;
                        if (MessageUtils.isEmpty(endedBy)) {
                            endedByUser = chatDb.getUser(client.getUserId());
                        } else {
                            endedByUser = chatDb.getUser(endedBy);
                        }
                        if (client.liveChatEventListener != null) {
                            client.liveChatEventListener.onConversationEnded(conversation, endedByUser);
                        }
                        return;
                    }
                    if (statusListener != null) {
                        // The error carries the numeric r and the "message" field, or "" when that
                        // field is absent.
                        statusListener.onError(new MilatroError(r, response.data != null ? response.data.optString("message", "") : ""));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
