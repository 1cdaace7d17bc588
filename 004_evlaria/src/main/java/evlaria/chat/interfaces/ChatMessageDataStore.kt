/*
 * Declares observable messages per conversation and a request to load older ones.
 */
package evlaria.chat.interfaces

import androidx.lifecycle.LiveData
import evlaria.chat.models.ChatMessage

interface ChatMessageDataStore {

    fun messages(conversationId: Long): LiveData<List<ChatMessage>>

    fun loadPreviousMessages(conversationId: Long)
}
