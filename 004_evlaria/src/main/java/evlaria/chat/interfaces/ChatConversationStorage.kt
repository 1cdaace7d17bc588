package evlaria.chat.interfaces

import androidx.annotation.WorkerThread
import evlaria.chat.models.ChatConversation
import evlaria.chat.models.ChatMessage
import java.util.Date

/**
 * The conversations kept on the device; every call reads or writes the database.
 */
interface ChatConversationStorage {
    @WorkerThread
    fun getConversations(page: Int): Collection<ChatConversation>

    /** The conversations with unread messages, each with those messages. */
    @WorkerThread
    fun getUnreadMessages(): Map<ChatConversation, Collection<ChatMessage>>

    @WorkerThread
    fun getTaskConversation(taskId: Long): ChatConversation?

    @WorkerThread
    fun getConversation(conversationId: Long): ChatConversation?

    @WorkerThread
    fun storeConversations(conversations: Collection<@JvmSuppressWildcards ChatConversation>)

    @WorkerThread
    fun updateLastMessageRead(conversationId: Long, lastReadMessageTs: Date): ChatConversation?

    @WorkerThread
    fun deleteConversation(conversationId: Long): Boolean

    @WorkerThread
    fun deleteTaskConversation(taskId: Long)

    @WorkerThread
    fun deleteAllConversations()
}
