/*
 * Declares blocking server calls that list, fetch and create conversations and report reads; each
 * is annotated to run on worker threads.
 */
package evlaria.chat.interfaces

import androidx.annotation.WorkerThread
import evlaria.chat.models.ChatConversation
import java.util.Date

interface ChatConversationApi {

    /**
     * Every result type is nullable, so callers must handle null.
     */
    @WorkerThread
    fun fetchConversations(page: Int): Collection<ChatConversation>?

    @WorkerThread
    fun fetchConversation(conversationId: Long): ChatConversation?

    @WorkerThread
    fun createTaskConversation(taskId: Long): ChatConversation?

    @WorkerThread
    fun createDispatcherConversation(teamId: Long): ChatConversation?

    @WorkerThread
    fun onMessageRead(conversationId: Long, messageTimestamp: Date)
}
