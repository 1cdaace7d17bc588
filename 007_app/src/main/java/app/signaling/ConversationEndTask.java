/*
 * Marks a locally stored conversation as ended when the server reports it. The task loads the
 * conversation by convId for the current user. If the conversation is found and not yet ended, it
 * sets ended, saves it, and tells the LiveChatEventListener which user ended it. The ending user
 * is looked up by the "endedby" id in the same database.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

import chat.storage.ChatDatabase;
import app.socket.SocketEvent;

import org.json.JSONException;

public final class ConversationEndTask implements Runnable {
    public final SocketEvent socketEvent;
    public final MilatroClient client;

    public ConversationEndTask(SocketEvent socketEvent, MilatroClient client) {
        this.socketEvent = socketEvent;
        this.client = client;
    }

    @Override
    public final void run() {
        socketEvent.parse();

        try {
            String convId     = socketEvent.data != null ? socketEvent.data.getString("convId") : null;
            // The key is all lowercase ("endedby"), unlike convId.
            String endedByUid = socketEvent.data != null ? socketEvent.data.getString("endedby") : null;

            ChatDatabase chatDatabase = ChatDatabase.getInstance(client.context);
            Conversation conv = chatDatabase.getConversation(convId, client.getUserId());
            // The isEnded check makes a repeated end event for the same conversation skip both the
            // save and the callback.
            if (conv != null && !conv.isEnded()) {
                conv.ended = true;
                chatDatabase.updateConversation(conv);

                User endedByUser = chatDatabase.getUser(endedByUid);
                LiveChatEventListener liveChatEventListener = client.liveChatEventListener;
                if (liveChatEventListener != null) {
                    liveChatEventListener.onConversationEnded(conv, endedByUser);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
