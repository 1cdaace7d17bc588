/*
 * Receives updated conversations in batches, and removals of a single conversation by its numeric
 * id.
 */
package evlaria.chat.interfaces

import evlaria.chat.models.ChatConversation

interface ChatConversationsEventListener {
    fun onConversationsUpdated(updatedConversations: Collection<ChatConversation>)
    fun onConversationRemoved(conversationId: Long)
}
