package evlaria.chat.interfaces

import androidx.annotation.WorkerThread
import evlaria.chat.models.ChatMessage
import java.util.Date

/**
 * The messages kept on the device, sent or still to be sent.
 */
interface ChatMessageStorage {
    @WorkerThread
    fun getMessagesBefore(conversationId: Long, date: Date): Collection<ChatMessage>

    /** The messages the server has not confirmed yet. */
    @WorkerThread
    fun getUnSentMessages(): Collection<ChatMessage>

    @WorkerThread
    fun getMessage(messageId: String?): ChatMessage?

    @WorkerThread
    fun storeMessages(chatMessages: Collection<@JvmSuppressWildcards ChatMessage>)

    @WorkerThread
    fun deleteMessage(messageId: String)

    @WorkerThread
    fun deleteAllMessages()
}
