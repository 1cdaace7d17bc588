/*
 * Republishes the stored conversations of page 0, with no fetch and no size check.
 */
package app.chat.conversation

import evlaria.chat.managers.ChatConversationDataProvider

internal class ConversationsRefreshRunnable(private val provider: ChatConversationDataProvider) : Runnable {

    override fun run() {
        val conversations = provider.storage.getConversations(0)
        provider.onConversationsChanged(conversations)
    }

}
