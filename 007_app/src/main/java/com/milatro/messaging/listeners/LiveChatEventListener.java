package com.milatro.messaging.listeners;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

/**
 * Live-chat events of an agent or a customer.
 */
public interface LiveChatEventListener {
    void onReceiveChatRequest(ChatRequest request);

    void onReceiveTransferChatRequest(ChatRequest request);

    void onConversationEnded(Conversation conversation, User endedBy);

    void onTimeoutInQueue(Conversation conversation);

    void onTimeoutAnswerChat(ChatRequest request);

    /** Another device of this agent accepted or rejected the request. */
    void onHandleOnAnotherDevice(ChatRequest request, ChatRequest.State state);
}
