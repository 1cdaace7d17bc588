/*
 * Receives chat message updates, with each call delivering one collection of messages.
 */
package evlaria.chat.interfaces

import evlaria.chat.models.ChatMessage

interface ChatMessagesEventListener {
    fun onUpdateMessages(chatMessages: Collection<ChatMessage>)
}
