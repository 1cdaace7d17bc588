/*
 * Parses the server's reply to answering a chat request and sends the outcome to whoever is
 * waiting for it. The reply's requestId selects a pending CallbackListener from the client and a
 * StatusListener from SdkState. An r of 0 means success and any other value is an error code. When
 * a request is accepted and a callback is waiting, the conversation is fetched from the server and
 * handed over through ConversationCallbackWrapper. When a request is rejected and a status
 * listener is waiting, that listener gets success. With no waiting listener, the cached
 * ChatRequest is reported to the live chat listener as handled on another device.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import app.state.SdkState;
import app.socket.SocketEvent;

import org.json.JSONException;

public final class ChatRequestAnsweredTask implements Runnable {

    public final MilatroClient client;

    public final SocketEvent event;

    public ChatRequestAnsweredTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            // If there is no data, requestId stays 0 and r becomes -1, so the error branch runs
            // for any listener registered under 0.
            int requestId = event.data != null ? event.data.getInt("requestId") : 0;
            int r = event.data != null ? event.data.getInt("r") : -1;
            boolean answer = event.data != null ? event.data.getBoolean("answer") : false;

            CallbackListener callbackListener = client.callbacksByRequestId.get(requestId);
            StatusListener statusListener = SdkState.statusListeners.get(requestId);

            if (r == 0) {
                // convId is read only on success, and getString throws if it is absent, which ends
                // the task through the catch.
                String convId = event.data != null ? event.data.getString("convId") : null;

                if (answer) {// chat request accepted
                    if (callbackListener != null) {
                        client.getConversationFromServer(convId, new ConversationCallbackWrapper(callbackListener));
                    } else {
                        // With no callback for this request, the ChatRequest cached by
                        // ChatRequestListTask under convId is reported as ACCEPTED. If that entry
                        // or the live chat listener is missing, nothing is reported.
                        ChatRequest chatRequest = client.chatRequestsById.get(convId);
                        if (chatRequest == null) {
                            return;
                        }
                        LiveChatEventListener liveChatEventListener = client.liveChatEventListener;
                        if (liveChatEventListener == null) {
                            return;
                        }
                        liveChatEventListener.onHandleOnAnotherDevice(chatRequest, ChatRequest.State.ACCEPTED);
                    }
                } else {// chat request rejected
                    if (statusListener != null) {
                        statusListener.onSuccess();
                    } else {
                        ChatRequest chatRequest = client.chatRequestsById.get(convId);
                        if (chatRequest == null) {
                            return;
                        }
                        LiveChatEventListener liveChatEventListener = client.liveChatEventListener;
                        if (liveChatEventListener == null) {
                            return;
                        }
                        liveChatEventListener.onHandleOnAnotherDevice(chatRequest, ChatRequest.State.REJECTED);
                    }

                }
            } else {
                if (callbackListener != null) {
                    // Each listener that is present gets its own error built from r and the
                    // reply's message, which defaults to an empty string.
                    callbackListener.onError(new MilatroError(r, event.data != null ? event.data.optString("message", "") : ""));
                }
                if (statusListener != null) {
                    statusListener.onError(new MilatroError(r, event.data != null ? event.data.optString("message", "") : ""));
                }
            }
        } catch (JSONException e) {
            // A malformed reply is only printed, and no listener is told.
            e.printStackTrace();
        }
    }
}
