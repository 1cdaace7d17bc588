package evlaria.chat.result_receivers;

import evlaria.chat.models.ChatConversation;

/**
 * Fixes the chat data callback to conversation results.
 */
public interface ConversationsResultReceiver extends ChatDataResultReceiver<ChatConversation> {

}
