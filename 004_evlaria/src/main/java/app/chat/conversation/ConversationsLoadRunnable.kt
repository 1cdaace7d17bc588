/*
 * Loads one page of conversations. It serves the page from storage only when the stored count
 * matches the size recorded for that page, and fetches otherwise.
 */
package app.chat.conversation

import evlaria.chat.managers.ChatConversationDataProvider

internal class ConversationsLoadRunnable(
        private val provider: ChatConversationDataProvider,
        private val page: Int
) : Runnable {

    override fun run() {
        val size = provider.pageSizes[page]
        // Without a recorded size, storage is not read and the page is fetched.
        if (size == null) {
            provider.fetchConversations(page, null)
            return
        }
        val conversations = provider.storage.getConversations(page)
        // For example, a recorded size of 20 with 18 stored rows triggers a fetch, while 20 stored
        // rows are published directly.
        if (size != conversations.size) {
            provider.fetchConversations(page, null)
        } else {
            provider.onConversationsChanged(conversations)
        }
    }

}
