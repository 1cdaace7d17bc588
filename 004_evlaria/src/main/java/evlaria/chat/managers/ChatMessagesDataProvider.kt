/*
 * Serves chat messages to the UI through one ConversationMessageData per conversation, whose
 * LiveData is handed out. Reads try disk storage on the disk executor first and fall back to the
 * network API only when storage has nothing. Fetched messages are marked synced, stored on the
 * disk executor, given authors when any author is missing, and then upserted into the
 * per-conversation data. Sending marks messages SENDING, stores them and posts them from the
 * network executor. Failed messages become FAILED_SENDING, and their conversations are resynced
 * from one hour before the earliest failure.
 */
package evlaria.chat.managers

import androidx.lifecycle.LiveData
import evlaria.chat.enums.ChatMessageState
import evlaria.chat.enums.error.DataAccessRequestError
import evlaria.chat.interfaces.ChatConversationProvider
import evlaria.chat.interfaces.ChatMessageApi
import evlaria.chat.interfaces.ChatMessageProvider
import evlaria.chat.interfaces.ChatMessageStorage
import evlaria.chat.interfaces.ChatUserDataStore
import evlaria.chat.interfaces.ChatUserProvider
import evlaria.chat.managers.messages.ConversationMessageData
import evlaria.chat.managers.messages.OnMessageReadListener
import evlaria.chat.models.ChatMessage
import evlaria.chat.result_receivers.MessagesResultReceiver
import evlaria.content.ResultCallback
import evlaria.logging.BringgLog
import evlaria.util.Executors
import evlaria.util.annotations.Mockable
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap

/**
 * Provides access to conversation messages for UI classes
 * */

@Mockable
open class ChatMessagesDataProvider @JvmOverloads constructor(private val userProvider: ChatUserProvider,
                                                              private val userDataStore: ChatUserDataStore,
                                                              private val storage: ChatMessageStorage,
                                                              private val api: ChatMessageApi,
                                                              private val executors: Executors
) : ChatMessageProvider {

    /**
     * Keyed by conversation id and filled only by messages(). Executor threads read and write it,
     * hence the concurrent map. Messages for ids that are not in it never reach any LiveData.
     */
    private val conversationMessagesDataMap = ConcurrentHashMap<Long, ConversationMessageData>()

    companion object {
        private val TAG = "ChatMessagesProvider"
    }

    open fun messages(conversationId: Long, firstMessageTimestamp: Date?,
                      lastReadTimestamp: Date?, onMessageReadListener: OnMessageReadListener): LiveData<List<ChatMessage>> {
        // getOrPut keeps the first call's timestamps and listener. Later calls for the same id
        // reuse that entry and ignore their arguments.
        val conversationData = conversationMessagesDataMap.getOrPut(conversationId) {
            ConversationMessageData(conversationId, firstMessageTimestamp, lastReadTimestamp,
                    onMessageReadListener, this)
        }
        // The data object doubles as the result receiver, so messages stored before now flow
        // straight into it.
        getMessagesBefore(conversationId, Date(), conversationData)
        return conversationData.messages
    }

    override fun fetchLastMessages(conversationId: Long, resultReceiver: MessagesResultReceiver?) {
        // Asks the API for messages before now. A null response reaches the receiver as
        // ERROR_FETCHING_MESSAGES.
        executors.network().execute { handleFetchedMessages(api.fetchMessagesBefore(conversationId, Date()), resultReceiver) }
    }

    override fun getMessagesBefore(conversationId: Long, date: Date, resultReceiver: MessagesResultReceiver) {
        // Disk first. MessagesBeforeFetcher goes to the network only if storage returns nothing.
        executors.disk().execute(MessagesBeforeFetcher(this, conversationId, date, resultReceiver))
    }

    fun loadMore(conversationId: Long) {
        // Does nothing when messages() was never called for this id.
        conversationMessagesDataMap[conversationId]?.loadMore()
    }

    fun clear() {
        conversationMessagesDataMap.values.forEach { it.clear() }
    }


    /**
     * Adapts the list-based receiver to a single-message callback. The callback gets the first
     * delivered message, or null on the error path.
     */
    fun onNewMessageEvent(message: ChatMessage, callback: ResultCallback<ChatMessage>) {
        handleFetchedMessages(listOf(message), object: MessagesResultReceiver {
            override fun onResult(data: Collection<ChatMessage>) {
                callback.onResult(data.firstOrNull())
            }

            override fun onError(error: DataAccessRequestError) {
                callback.onResult(null)
            }
        })
    }

    //**** sending messages from local user ****//

    fun sendMessage(message: ChatMessage, conversationProvider: ChatConversationProvider) {

        // update message properties
        message.setUser(userProvider.localUser)
        // The message is upserted into the UI data before it is stored, so it shows at once as
        // SENDING.
        message.state = ChatMessageState.SENDING
        val messages = listOf(message)

        // put in storage and deliver
        upsertMessages(messages)
        storeFetchedMessages(messages)
        conversationProvider.onLocalUserMessageStateChanged(message)

        // send to api
        executors.network().execute {

            // get sent messages
            val sent = api.sendMessages(messages) ?: emptyList<ChatMessage>()

            // A null or empty API reply counts as failure. The message is delivered and stored
            // again so that FAILED_SENDING reaches both the UI and storage.
            if (sent.isEmpty()) {
                // message failed to send
                message.state = ChatMessageState.FAILED_SENDING
                deliverMessages(messages, null)
                storeFetchedMessages(messages)

            } else {
                // On success the reply is marked synced, stored and delivered. Then any other
                // stored unsent messages are retried.
                handleFetchedMessages(sent, null)
                sendUnsentMessages(conversationProvider)
            }
        }

        // deliver
        conversationProvider.onLocalUserMessageStateChanged(message)
    }

    fun sendUnsentMessages(conversationProvider: ChatConversationProvider) {
        val unsent = storage.getUnSentMessages()

        // Nothing to resend, so no network task is queued.
        if (unsent.isEmpty())
            return

        // sort unsent in order they were sent
        val unsentSorted = unsent.sortedBy { it.clientTimestamp }

        //update message properties
        for (message in unsentSorted) {
            // Every pending message goes back to SENDING, including ones that failed before, until
            // this attempt settles.
            message.state = ChatMessageState.SENDING
            message.setUser(userProvider.localUser)

            conversationProvider.onLocalUserMessageStateChanged(message)
        }

        // deliver
        upsertMessages(unsentSorted)

        // Sending and the follow-up syncs run together on the network executor.
        executors.network().execute {

            // get sent messages
            val sent = api.sendMessages(unsentSorted) ?: emptyList<ChatMessage>()

            if (sent.isNotEmpty()) {
                handleFetchedMessages(sent, null)

                sent.forEach { conversationProvider.onLocalUserMessageStateChanged(it) }
                val conversationIds = sent.map { it.conversationId }
                // The hash set removes duplicate conversation ids, so each conversation is synced
                // once even if it got several messages.
                conversationProvider.syncConversations(conversationIds.toHashSet())
            }

            // find failed messages
            val failedMessages = unsentSorted.minus(sent)

            // handle failed messages
            if (failedMessages.isNotEmpty()) {

                // The failed messages are those in unsentSorted that do not compare equal to any
                // message in sent, so the result depends on ChatMessage equality.
                for (message in failedMessages) {
                    message.state = ChatMessageState.FAILED_SENDING
                }
                deliverMessages(failedMessages, null)
                
                for (message in failedMessages) {
                    conversationProvider.onLocalUserMessageStateChanged(message)
                }

                // find earliest timestamp for each failed conversation
                val failedConversations = HashMap<Long, Date>()

                // Keeps the earliest client timestamp per conversation. Example: failures at 10:05
                // and then 09:50 in conversation 7. 10:05 is stored first, then 10:05.after(09:50)
                // is true, so 09:50 replaces it.
                for (message in failedMessages) {
                    val conversationId = message.conversationId
                    val lastDelivered = failedConversations[conversationId]
                    val messageTimestamp = message.clientTimestamp
                    if (lastDelivered == null || lastDelivered.after(messageTimestamp)) {
                        failedConversations.put(conversationId, messageTimestamp)
                    }
                }

                // sync failed conversations
                val syncedConversations = HashSet<Long>(failedConversations.size)
                // One calendar is reused across conversations. Its time is reset from the map
                // entry before each subtraction.
                val syncCalendar = GregorianCalendar.getInstance()
                failedConversations.forEach {
                    val conversationId = it.key
                    syncCalendar.time = it.value
                    // The fetch window starts one hour before the earliest failed message.
                    // Example: 09:50 becomes a fetch for messages after 08:50.
                    syncCalendar.add(Calendar.HOUR_OF_DAY, -1)
                    val afterMessages = api.fetchMessagesAfter(conversationId, syncCalendar.time)

                    // A conversation with a null reply is logged and left out of the synced set.
                    // It is not retried here.
                    if (afterMessages == null) {
                        BringgLog.error(TAG, "got null response when trying to sync conversation [$conversationId] response")
                    } else {
                        handleFetchedMessages(afterMessages, null)
                        syncedConversations.add(conversationId)
                    }
                }

                // notify conversation provider
                if (syncedConversations.isNotEmpty()) {
                    // Only conversations whose fetch returned a list are reported.
                    conversationProvider.syncConversations(syncedConversations)
                }
            }
        }
    }


    /**
     * A null collection means the fetch failed and is reported as ERROR_FETCHING_MESSAGES.
     */
    fun handleFetchedMessages(fetchedMessages: Collection<ChatMessage>?, resultReceiver: MessagesResultReceiver?) {
        if (fetchedMessages == null) {
            resultReceiver?.onError(DataAccessRequestError.ERROR_FETCHING_MESSAGES)
            return
        }

        // An empty result still reaches the receiver but skips storage and delivery.
        if (fetchedMessages.isEmpty()) {
            resultReceiver?.onResult(fetchedMessages)
            return
        }

        for (message in fetchedMessages) {
            // The messages are changed in place to SYNCED_TO_SERVER before they are queued for
            // storage and delivered.
            message.state = ChatMessageState.SYNCED_TO_SERVER
        }
        executors.disk().execute(StoreMessagesTask(this, fetchedMessages))
        deliverMessages(fetchedMessages, resultReceiver)
    }

    /**
     * Stores messages as they are, without touching their state, unlike handleFetchedMessages.
     */
    fun storeFetchedMessages(fetchedMessages: Collection<ChatMessage>) {
        executors.disk().execute(StoreMessagesTask(this, fetchedMessages))
    }


    fun deliverMessages(fetchedMessages: Collection<ChatMessage>, resultReceiver: MessagesResultReceiver?) {
        // If even one author is missing, the whole collection goes through populateMessageUsers.
        // The upsert and the receiver then run in its callback rather than right away.
        if (fetchedMessages.firstOrNull { it.getAuthor() == null } != null) {
            userDataStore.populateMessageUsers(fetchedMessages) { result ->
                upsertMessages(result)
                resultReceiver?.onResult(result)
            }
        } else {
            upsertMessages(fetchedMessages)
            resultReceiver?.onResult(fetchedMessages)
        }
    }


    fun upsertMessages(fetchedMessages: Collection<ChatMessage>) {
        // Skips grouping when no conversation has been opened through messages().
        if (conversationMessagesDataMap.isNotEmpty()) {
            val messagesByConversation = HashMap<Long, MutableList<ChatMessage>>()
            for (message in fetchedMessages) {
                // LinkedList keeps each conversation's messages in their input order.
                messagesByConversation.getOrPut(message.conversationId) { LinkedList() }.add(message)
            }
            for ((key, value) in messagesByConversation) {
                // Groups for conversations that are not in the map are dropped.
                conversationMessagesDataMap[key]?.upsert(value)
            }
        }
    }

    /**
     * Wraps storage.storeMessages so that it can run on the disk executor.
     */
    class StoreMessagesTask(val provider: ChatMessagesDataProvider, private val messages: Collection<ChatMessage>) : Runnable {
        override fun run() {
            provider.storage.storeMessages(messages)
        }
    }

    /**
     * Runs on the disk executor. Messages found in storage are delivered directly. An empty result
     * hands off to the network with the same conversation id, date and receiver.
     */
    class MessagesBeforeFetcher(val provider: ChatMessagesDataProvider,
                                private val conversationId: Long,
                                private val date: Date,
                                private val receiver: MessagesResultReceiver) : Runnable {
        override fun run() {
            val messages = provider.storage.getMessagesBefore(conversationId, date)
            if (messages.isNotEmpty()) {
                provider.deliverMessages(messages, receiver)
            } else {
                // MessagesBeforeRetry holds this fetcher so that it can read the fetcher's id,
                // date and receiver on the network thread.
                provider.executors.network().execute(MessagesBeforeRetry(this))
            }
        }

        class MessagesBeforeRetry(val fetcher: MessagesBeforeFetcher) : Runnable {

            override fun run() {
                val api = fetcher.provider.api
                val fetchedMessages = api.fetchMessagesBefore(fetcher.conversationId, fetcher.date)
                // A null API reply becomes an error for the receiver. A non-empty one is marked
                // synced, stored and delivered.
                fetcher.provider.handleFetchedMessages(fetchedMessages, fetcher.receiver)
            }
        }
    }
}
