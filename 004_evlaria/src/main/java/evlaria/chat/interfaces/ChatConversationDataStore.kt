/*
 * Declares observable conversation state: lists, a task's conversation and unread messages grouped
 * by conversation come back as LiveData, while loadConversations returns nothing and only requests
 * a page.
 */
package evlaria.chat.interfaces

import androidx.lifecycle.LiveData
import evlaria.chat.models.ChatConversation
import evlaria.chat.models.ChatMessage
import evlaria.chat.result_receivers.ConversationResult

interface ChatConversationDataStore {

    fun conversations(): LiveData<List<ChatConversation>>

    fun taskConversation(taskId: Long): LiveData<ConversationResult>

    fun loadConversations(page: Int)

    fun unreadConversations(): LiveData<Map<ChatConversation, Collection<ChatMessage>>>
}
