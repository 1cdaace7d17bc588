package evlaria.chat.result_receivers;

import evlaria.chat.models.ChatMessage;

/**
 * Fixes the chat data callback to message results.
 */
public interface MessagesResultReceiver extends ChatDataResultReceiver<ChatMessage> {

}
