/*
 * Keeps the driver's chat conversations in memory, mirrors them to device storage and the chat
 * api, and publishes them through LiveData. Loads, fetches and writes run on the disk and network
 * executors, so the maps are concurrent and LiveData is updated with postValue. Fetched and
 * realtime conversations are first handed to the user data store to have their users filled in.
 * Changes to the map are followed by publishConversations, which hides conversations of tasks the
 * driver no longer has and refreshes the per-task results and the unread map.
 */
package evlaria.chat.managers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.chat.conversation.ConversationPageRefreshRunnable
import app.chat.conversation.ConversationReadRunnable
import app.chat.conversation.ConversationsLoadRunnable
import app.chat.conversation.ConversationsRefreshRunnable
import app.chat.conversation.TaskConversationFetchRunnable
import app.chat.conversation.TeamConversationFetchRunnable
import evlaria.chat.interfaces.ChatConversationApi
import evlaria.chat.interfaces.ChatConversationProvider
import evlaria.chat.interfaces.ChatConversationStorage
import evlaria.chat.interfaces.ChatUserDataStore
import evlaria.chat.interfaces.ChatUserProvider
import evlaria.chat.models.ChatConversation
import evlaria.chat.models.ChatMessage
import evlaria.chat.result_receivers.ConversationResult
import evlaria.chat.result_receivers.ConversationsResultReceiver
import evlaria.content.ResultCallback
import evlaria.content.tasks.TaskListChangedListener
import evlaria.logging.BringgLog
import evlaria.models.tasks.Task
import evlaria.notifications.OnTaskRemovedListener
import evlaria.providers.TaskProvider
import evlaria.util.Executors
import evlaria.util.SortDirection
import evlaria.util.annotations.Mockable
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * The driver's conversations: read from the device, fetched page by page from the chat api and
 * kept in step with realtime events and polling. Task conversations follow the driver's task
 * list, and a task's conversation is created on the server when first asked for.
 */
@Mockable
open class ChatConversationDataProvider(
        private val taskProvider: TaskProvider,
        private val userProvider: ChatUserProvider,
        private val userDataStore: ChatUserDataStore,
        private val messagesProvider: ChatMessagesDataProvider,
        @JvmField val storage: ChatConversationStorage,
        @JvmField val api: ChatConversationApi,
        @JvmField val executors: Executors
) : ChatConversationProvider, OnTaskRemovedListener, TaskListChangedListener {

    @JvmField
    val tag = "ChatConversationProvider"

    /**
     * In-memory conversations by id; what publishConversations shows is filtered from here, and
     * storage is written separately.
     */
    @JvmField
    val conversationsById: MutableMap<Long, ChatConversation> = ConcurrentHashMap()

    /** How many conversations each page (0 is the first) held when it was last fetched. */
    @JvmField
    val pageSizes: MutableMap<Int, Int> = ConcurrentHashMap()

    /** What the callers of taskConversation() observe, by task id. */
    @JvmField
    val taskResults: MutableMap<Long, MutableLiveData<ConversationResult>> = ConcurrentHashMap()

    /**
     * Posted from worker threads, hence postValue rather than setValue throughout.
     */
    private val conversationsLiveData = MutableLiveData<List<ChatConversation>>()
    private val unreadLiveData = MutableLiveData<Map<ChatConversation, Collection<ChatMessage>>>()

    fun conversations(): LiveData<List<ChatConversation>> = conversationsLiveData

    fun unreadConversations(): LiveData<Map<ChatConversation, Collection<ChatMessage>>> = unreadLiveData

    /** Shows the stored conversations, then fetches the first page, the teams' dispatcher conversations and sends what waits. */
    fun initConversations(teamIds: Collection<Long>) {
        // Stored conversations load on the disk executor while the first page is fetched on the
        // network one, so either may publish first.
        executors.disk().execute(ConversationsRefreshRunnable(this))
        fetchConversations(0, null)
        teamIds.forEach { executors.network().execute(TeamConversationFetchRunnable(this, it)) }
        executors.disk().execute { messagesProvider.sendUnsentMessages(this) }
    }

    fun loadConversationPage(page: Int) {
        executors.disk().execute(ConversationsLoadRunnable(this, page))
    }

    fun fetchConversations(page: Int, receiver: ConversationsResultReceiver?) {
        executors.network().execute {
            // the api counts pages from 1
            val fetched = api.fetchConversations(page + 1)
            if (fetched == null) {
                BringgLog.error(tag, "fetching conversations page $page failed")
            } else {
                pageSizes[page] = fetched.size
                storeConversations(fetched, receiver)
            }
        }
    }

    fun fetchNewConversationsFromServer() {
        // The runnable gets a snapshot list of the current conversations, so later map changes do
        // not affect it.
        executors.network().execute(ConversationPageRefreshRunnable(this, conversationsById.values.toList()))
    }

    fun storeConversations(conversations: Collection<ChatConversation>, receiver: ConversationsResultReceiver?) {
        // Nothing is stored here directly: the conversations go to the user data store, and the
        // closure built with this provider and the receiver, which may be null, gets the result.
        userDataStore.populateConversationUsers(conversations, ChatConversationDataProviderStoreConversationsClosure(this, receiver))
    }

    fun storeConversation(conversation: ChatConversation) {
        storeConversations(listOf(conversation), null)
    }

    fun onConversationsChanged(conversations: Collection<ChatConversation>) {
        conversations.forEach { conversationsById[it.id] = it }
        publishConversations()
    }

    /** Posts the conversations of the driver's tasks and teams, and the unread ones. */
    fun publishConversations() {
        val taskIds = taskProvider.taskIds.toHashSet()
        // A conversation without a task id is always shown; a task conversation only while its
        // task id is in the task provider's list.
        val shown = conversationsById.values.filter { it.taskId == null || taskIds.contains(it.taskId) }
        conversationsLiveData.postValue(ChatConversation.sortConversations(shown, SortDirection.DESCENDING))
        // Each shown task conversation is also posted to its task's result, but only for tasks
        // with an entry in taskResults, which taskConversation creates.
        shown.forEach { conversation -> conversation.taskId?.let { taskResults[it]?.postValue(ConversationResult(conversation)) } }
        executors.disk().execute { unreadLiveData.postValue(storage.getUnreadMessages()) }
    }

    override fun taskConversation(taskId: Long): LiveData<ConversationResult> {
        // getOrPut lets repeated calls for one task share a single LiveData.
        val result = taskResults.getOrPut(taskId) { MutableLiveData() }
        executors.disk().execute {
            val stored = storage.getTaskConversation(taskId)
            // Without a stored conversation the network runnable takes over; a stored one goes
            // straight into the map without passing through the user data store.
            if (stored == null) {
                executors.network().execute(TaskConversationFetchRunnable(this, taskId))
            } else {
                onConversationsChanged(listOf(stored))
            }
        }
        return result
    }

    override fun syncConversations(conversationIds: Collection<Long>) {
        executors.network().execute {
            // Ids whose fetch fails are dropped, and nothing is stored when every fetch fails.
            conversationIds.mapNotNull { api.fetchConversation(it) }.let { if (it.isNotEmpty()) storeConversations(it, null) }
        }
    }

    override fun onLocalUserMessageStateChanged(message: ChatMessage) {
        val conversation = conversationsById[message.conversationId] ?: return
        // Only a state change of the conversation's latest message alters what the list shows, so
        // other messages cause no publish.
        if (conversation.lastMessage?.id == message.id) publishConversations()
    }

    fun onNewLocalUserMessage(message: ChatMessage) {
        conversationsById[message.conversationId]?.setLastMessage(message)
        publishConversations()
    }

    fun getFirstMessageDate(conversationId: Long): Date? = conversationsById[conversationId]?.firstMessageDate

    fun getLastReadDate(conversationId: Long): Date? = conversationsById[conversationId]?.lastReadDate

    fun onMessageRead(conversationId: Long, timestamp: Date) {
        val conversation = conversationsById[conversationId] ?: return
        // Reads only move forward: with 10:05 stored, a read at 10:05 or 10:00 returns here, and
        // one at 10:06 goes on.
        if (!timestamp.after(conversation.lastReadDate)) return
        conversation.setLastReadDate(timestamp)
        // Memory is updated first; the disk write and the server call then run on separate
        // executors, so neither waits on the other.
        executors.disk().execute(ConversationReadRunnable(this, conversation))
        executors.network().execute { api.onMessageRead(conversationId, timestamp) }
    }

    // realtime

    fun onConversationEvent(conversation: ChatConversation) {
        userDataStore.populate(conversation, ChatConversationDataProviderUpdateConversationClosure(this))
        executors.disk().execute { storage.storeConversations(listOf(conversation)) }
    }

    fun onRemoveConversationEvent(conversationId: Long) {
        // Removed from memory first so the publish below no longer shows it, whatever the timing
        // of the disk delete.
        conversationsById.remove(conversationId)
        executors.disk().execute { storage.deleteConversation(conversationId) }
        publishConversations()
    }

    /** A message came in: it is stored and shown, and its conversation refetched for its unread count. */
    fun onMessageEvent(message: ChatMessage) {
        messagesProvider.onNewMessageEvent(message, ResultCallback { received ->
            if (received == null) return@ResultCallback
            val conversation = conversationsById[received.conversationId]
            // Only the current user's own message in a conversation already in memory is applied
            // locally; a message from anyone else, or for a conversation not in memory, triggers a
            // refetch of that conversation from the server.
            if (conversation != null && received.userId == userProvider.userId) {
                conversation.setLastMessage(received)
                publishConversations()
            } else {
                syncConversations(setOf(received.conversationId))
            }
        })
    }

    // tasks

    override fun onTaskRemoved(taskId: Long) {
        // Removing through the values view deletes the matching map entries; the task's result
        // LiveData is dropped, so its observers get no further updates from here.
        conversationsById.values.removeAll { it.taskId == taskId }
        taskResults.remove(taskId)
        executors.disk().execute { storage.deleteTaskConversation(taskId) }
        publishConversations()
    }

    override fun onTaskListChanged(taskMap: Map<Long, Task>) {
        publishConversations()
    }

    /**
     * Resets memory only; storage is not touched.
     */
    fun clear() {
        conversationsById.clear()
        pageSizes.clear()
        taskResults.clear()
        conversationsLiveData.postValue(emptyList())
    }
}
