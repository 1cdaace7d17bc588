/*
 * Builds a ChatRequest from an incoming chat request event on the client's executor. It stores the
 * request in client.chatRequestsById under its conversation id and passes it to the live chat
 * listener, if one is set. The agent id comes from the current client user, not from the event.
 */
package app.signaling;

import app.socket.SocketEvent;
import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;

public final class ChatRequestHandler extends RequestHandler {
    @Override
    public void handle(MilatroClient client, SocketEvent response) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                response.parse();
                // optString gives an empty string for a missing key, so a missing field becomes ""
                // rather than null.
                String convId = response.data != null ? response.data.optString("convId") : "";
                String customerId = response.data != null ? response.data.optString("customerId") : "";
                String customerName = response.data != null ? response.data.optString("customerName") : "";
                ChatRequest.ChannelType channelType = ChatRequest.ChannelType.getType(response.getString("channelType"));
                ChatRequest chatRequest = new ChatRequest();
                chatRequest.convId = convId;
                chatRequest.customerId = customerId;
                chatRequest.agentId = client.getUserId();
                chatRequest.customerName = customerName;
                chatRequest.channelType = channelType;
                // A second request with the same convId replaces the earlier entry in the map.
                client.chatRequestsById.put(convId, chatRequest);
                if (client.liveChatEventListener != null) {
                    client.liveChatEventListener.onReceiveChatRequest(chatRequest);
                }
            }
        });
    }
}
