/*
 * Declares two ways to send: from a payload, returning the resulting message, or an already built
 * message.
 */
package evlaria.chat.interfaces

import evlaria.chat.models.ChatMessage
import evlaria.chat.models.LocalChatMessagePayload

interface ChatMessageActions {

    fun sendMessage(conversationId: Long, payload: LocalChatMessagePayload): ChatMessage

    fun sendMessage(message: ChatMessage)
}
