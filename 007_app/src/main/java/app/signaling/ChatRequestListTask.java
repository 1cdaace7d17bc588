/*
 * Turns the server's chat request list into ChatRequest objects for the callback registered under
 * the reply's requestId. Each entry is also cached in client.chatRequestsById by convId, where
 * ChatRequestAnsweredTask looks it up later. An r other than 0, or an absent or empty list, ends
 * in onError instead.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import app.socket.SocketEvent;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatRequestListTask implements Runnable {

    public final MilatroClient client;

    public final SocketEvent event;

    public ChatRequestListTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            // If there is no data, r is -1, so the failure branch reports to any callback
            // registered under requestId 0.
            int r = event.data != null ? event.data.getInt("r") : -1;
            int requestId = event.data != null ? event.data.getInt("requestId") : 0;

            CallbackListener callbackListener = client.callbacksByRequestId.get(requestId);

            List<ChatRequest> chatRequests = new ArrayList<>();

            if (r == 0) {
                JSONArray data = event.data != null ? event.data.optJSONArray("chatRequests") : null;

                if (data != null && data.length() > 0) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        // optString returns an empty string for a missing key, so an incomplete
                        // entry still becomes a ChatRequest instead of failing.
                        String convId = jsonObject.optString("convId");
                        String customerId = jsonObject.optString("customerId");
                        String type = jsonObject.optString("type");//transfer
                        String customerName = jsonObject.optString("customerName");
                        String channelTypeStr = jsonObject.optString("channelType");
                        ChatRequest.ChannelType channelType = ChatRequest.ChannelType.getType(channelTypeStr);

                        ChatRequest chatRequest = new ChatRequest();
                        chatRequest.convId = convId;
                        chatRequest.customerId = customerId;
                        // The agent is set to the current user and is not read from the entry.
                        chatRequest.agentId = client.getUserId();
                        chatRequest.customerName = customerName;
                        chatRequest.channelType = channelType;
                        // Only the exact value "transfer" sets TRANSFER; any other value leaves
                        // requestType at its default.
                        if (type.equals("transfer")) {
                            chatRequest.requestType = ChatRequest.RequestType.TRANSFER;
                        }

                        chatRequests.add(chatRequest);
                        // A duplicate convId overwrites the earlier cached entry, while both
                        // objects stay in the returned list.
                        client.chatRequestsById.put(convId, chatRequest);

                    }

                    if (callbackListener != null) {
                        callbackListener.onSuccess(chatRequests);
                    }
                } else {
                    if (callbackListener != null) {
                        // Code -3 marks a successful reply that holds no requests.
                        callbackListener.onError(new MilatroError(-3, "No chat request found."));
                    }
                }
            } else {
                if (callbackListener != null) {
                    callbackListener.onError(new MilatroError(r, "Failed to load chat request"));
                }
            }
        } catch (JSONException e) {
            // A JSONException, such as one from an array element that is not an object, leaves the
            // callback uncalled, but entries processed before it stay cached.
            e.printStackTrace();
        }
    }
}
