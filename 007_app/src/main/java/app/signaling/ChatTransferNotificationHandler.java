/*
 * Turns a server notice that a chat is being transferred to this client into a ChatRequest of type
 * TRANSFER. On the client's executor it parses the event, copies the conversation, customer and
 * sending-user fields into the request, stores the request by conversation id, and then tells the
 * live-chat listener. Every field read with optString defaults to null when the key or the whole
 * data object is missing.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

import app.socket.SocketEvent;

public final class ChatTransferNotificationHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient milatroClient, SocketEvent socketEvent) {
        milatroClient.executor.execute(new Runnable() {
            @Override
            public final void run() {
                socketEvent.parse();

                String convId = socketEvent.data != null ? socketEvent.data.optString("convId", null) : null;
                String customerId = socketEvent.data != null ? socketEvent.data.optString("customerId", null) : null;
                String customerName = socketEvent.data != null ? socketEvent.data.optString("customerName", null) : null;

                ChatRequest.ChannelType channelType = ChatRequest.ChannelType.getType(socketEvent.optInt("channelType"));
                String fromUserId = socketEvent.data != null ? socketEvent.data.optString("from", null) : null;
                String fromUsername = socketEvent.data != null ? socketEvent.data.optString("fromUsername", null) : null;
                String fromAvatar = socketEvent.data != null ? socketEvent.data.optString("fromAvatar", null) : null;


                ChatRequest chatRequest = new ChatRequest();
                chatRequest.convId = convId;
                chatRequest.customerId = customerId;
                // The agent id comes from the logged-in client, not from the event.
                chatRequest.agentId = milatroClient.getUserId();
                chatRequest.customerName = customerName;
                chatRequest.channelType = channelType;
                chatRequest.requestType = ChatRequest.RequestType.TRANSFER;

                // The sending user is built only from the event's from, fromUsername and
                // fromAvatar fields, so any of them may be null.
                User fromUser = new User(fromUserId);
                fromUser.setName(fromUsername);
                fromUser.setAvatarUrl(fromAvatar);
                chatRequest.fromUser = fromUser;

                // The request is stored under convId before the listener runs, so a listener can
                // already find it in chatRequestsById.
                milatroClient.chatRequestsById.put(convId, chatRequest);
                LiveChatEventListener listener = milatroClient.liveChatEventListener;
                // With no listener registered, the request is only stored.
                if (listener != null) {
                    listener.onReceiveTransferChatRequest(chatRequest);
                }
            }
        });
    }
}
