/*
 * Delivers a fetched list of chat requests to the client's LiveChatEventListener, one at a time
 * and in list order. Requests of type NORMAL go to onReceiveChatRequest. Every other type is
 * treated as a transfer and goes to onReceiveTransferChatRequest.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListener;

import java.util.List;

public final class ChatRequestListCallback extends CallbackListener {
    public final MilatroClient client;

    public ChatRequestListCallback(MilatroClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(Object object) {
        // This is an unchecked cast, so the result object must be a List of ChatRequest or the
        // loop fails.
        List<ChatRequest> chatRequests = (List<ChatRequest>) object;
        // The listener is read once before the loop, so every request in one result goes to the
        // same listener, or to none if it is null.
        LiveChatEventListener liveChatEventListener = this.client.liveChatEventListener;
        for (int i = 0; i < chatRequests.size(); i++) {
            ChatRequest chatRequest = chatRequests.get(i);
            if (chatRequest.getRequestType() == ChatRequest.RequestType.NORMAL) {
                if (liveChatEventListener != null) {
                    liveChatEventListener.onReceiveChatRequest(chatRequest);
                }
            } else {
                if (liveChatEventListener != null) {
                    liveChatEventListener.onReceiveTransferChatRequest(chatRequest);
                }
            }
        }
    }

}
