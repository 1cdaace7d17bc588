/*
 * Declares conversation operations: observe a task's conversation, sync conversations by id, and
 * react when a local user's message changes state.
 */
package evlaria.chat.interfaces

import androidx.lifecycle.LiveData
import evlaria.chat.models.ChatMessage
import evlaria.chat.result_receivers.ConversationResult

interface ChatConversationProvider {

    fun taskConversation(taskId: Long): LiveData<ConversationResult>

    fun syncConversations(conversationIds: Collection<Long>)

    fun onLocalUserMessageStateChanged(message: ChatMessage)
}
