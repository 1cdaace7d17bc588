package com.milatro.messaging;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

/**
 * Once the server reopens a live-chat conversation for the agent, fetches it again so the caller
 * gets its new state.
 */
public class ContinueChattingListener extends StatusListener {
    private final Conversation conversation;
    private final MilatroClient client;
    private final CallbackListener<Conversation> callback;

    public ContinueChattingListener(Conversation conversation, MilatroClient client, CallbackListener<Conversation> callback) {
        this.conversation = conversation;
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        client.getConversationFromServer(conversation.getId(), callback);
    }

    @Override
    public void onError(MilatroError error) {
        if (callback != null) {
            callback.onError(error);
        }
    }
}
