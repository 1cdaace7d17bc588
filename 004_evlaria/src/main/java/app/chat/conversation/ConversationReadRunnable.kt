/*
 * Saves a conversation's last-read date to storage in a background task. It then refreshes the
 * provider's in-memory entry and republishes the conversation list.
 */
package app.chat.conversation

import evlaria.chat.managers.ChatConversationDataProvider
import evlaria.chat.models.ChatConversation

internal class ConversationReadRunnable(
        private val provider: ChatConversationDataProvider,
        private val conversation: ChatConversation
) : Runnable {

    override fun run() {
        // If storage returns null, the passed conversation is cached as is, so the map still holds
        // an entry for its id.
        provider.conversationsById[conversation.id] =
                provider.storage.updateLastMessageRead(conversation.id, conversation.lastReadDate)
                        ?: conversation
        provider.publishConversations()
    }
}
