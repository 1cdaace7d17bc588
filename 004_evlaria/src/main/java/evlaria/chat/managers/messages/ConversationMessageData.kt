package evlaria.chat.managers.messages

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.chat.enums.error.DataAccessRequestError
import evlaria.chat.managers.ChatMessagesDataProvider
import evlaria.chat.models.ChatMessage
import evlaria.chat.result_receivers.MessagesResultReceiver
import evlaria.logging.BringgLog
import evlaria.util.SortDirection
import java.util.Date

/**
 * The messages of one open conversation, oldest first: the ones loaded page by page and the ones
 * sent or received since. Showing messages newer than the last read time marks them read.
 */
class ConversationMessageData(
        private val conversationId: Long,
        private val firstMessageTimestamp: Date?,
        private var lastReadTimestamp: Date?,
        private val onMessageReadListener: OnMessageReadListener,
        private val provider: ChatMessagesDataProvider
) : MessagesResultReceiver {
    private val messagesById = LinkedHashMap<String, ChatMessage>()
    private val mutableMessages = MutableLiveData<List<ChatMessage>>()
    val messages: LiveData<List<ChatMessage>> = mutableMessages

    override fun onResult(result: Collection<ChatMessage>) {
        upsert(result)
    }

    override fun onError(error: DataAccessRequestError) {
        BringgLog.error("ConversationMessageData", "loading messages of conversation $conversationId failed, $error")
    }

    /** Loads the page before the oldest message shown, unless the conversation's first one is shown. */
    fun loadMore() {
        val oldest = synchronized(messagesById) { messagesById.values.minByOrNull { it.date } }
        if (oldest == null || oldest.isFirstConversationMessage || oldest.date == firstMessageTimestamp) return
        provider.getMessagesBefore(conversationId, oldest.date, this)
    }

    fun upsert(newMessages: Collection<ChatMessage>) {
        synchronized(messagesById) {
            newMessages.forEach { messagesById[it.id] = it }
            val sorted = ChatMessage.sortMessages(messagesById.values, SortDirection.ASCENDING)
            mutableMessages.postValue(sorted)
            val newest = sorted.lastOrNull()?.date ?: return
            val lastRead = lastReadTimestamp
            if (lastRead == null || newest.after(lastRead)) {
                lastReadTimestamp = newest
                onMessageReadListener.onMessageRead(conversationId, newest)
            }
        }
    }

    fun clear() {
        synchronized(messagesById) { messagesById.clear() }
        mutableMessages.postValue(emptyList())
    }
}
