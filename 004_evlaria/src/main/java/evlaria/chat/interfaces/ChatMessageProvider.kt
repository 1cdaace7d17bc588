/*
 * Declares message fetches that report through a receiver; only fetchLastMessages accepts a null
 * receiver.
 */
package evlaria.chat.interfaces

import evlaria.chat.result_receivers.MessagesResultReceiver
import java.util.Date

interface ChatMessageProvider {
    fun fetchLastMessages(conversationId: Long, resultReceiver: MessagesResultReceiver?)
    fun getMessagesBefore(conversationId: Long, date: Date, resultReceiver: MessagesResultReceiver)
}
