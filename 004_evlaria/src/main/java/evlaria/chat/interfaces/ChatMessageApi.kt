/*
 * Declares blocking server calls for messages: all of a conversation, those before or after a
 * date, and a batch send; every result is nullable.
 */
package evlaria.chat.interfaces

import androidx.annotation.WorkerThread
import evlaria.chat.models.ChatMessage
import java.util.Date

interface ChatMessageApi {

    @WorkerThread
    fun fetchAllMessages(conversationId: Long): Collection<ChatMessage>?

    @WorkerThread
    fun fetchMessagesBefore(conversationId: Long, date: Date): Collection<ChatMessage>?

    @WorkerThread
    fun fetchMessagesAfter(conversationId: Long, date: Date): Collection<ChatMessage>?

    @WorkerThread
    fun sendMessages(messages: Collection<ChatMessage>): Collection<ChatMessage>?
}
