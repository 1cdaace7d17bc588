/*
 * Wires the chat stack together and acts as its single facade. The factory opens, or deletes and
 * recreates, a per-user database with the given password, then builds the HTTP service and the
 * users, messages and conversations providers and hands them to the constructor. The constructor
 * starts a dedicated polling thread and creates the realtime callbacks, but nothing is registered
 * until onTeamsChanged receives a non-empty team list. Most data-store calls delegate straight to
 * the conversations or messages provider. tearDown undoes those registrations and clears provider
 * state, and both logout and an empty team list call it before wiping storage.
 */
package evlaria.chat.managers

import android.content.Context
import android.os.HandlerThread
import androidx.lifecycle.LiveData
import app.chat.conversation.ChatPollingHandler
import app.chat.conversation.ChatRealtimeEventHandler
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import evlaria.account.CredentialsProvider
import evlaria.chat.database.ChatDatabase
import evlaria.chat.interfaces.ChatDataStore
import evlaria.chat.managers.messages.OnMessageReadListener
import evlaria.chat.models.ChatConversation
import evlaria.chat.models.ChatMessage
import evlaria.chat.models.LocalChatMessagePayload
import evlaria.chat.network.api.ChatHttpService
import evlaria.chat.network.api.ChatResponseParser
import evlaria.chat.result_receivers.ConversationResult
import evlaria.connection.realtime.BringgRealTimeConnection
import evlaria.connection.realtime.api.RealTimeEventListener
import evlaria.content.polling.PollingUserStateProvider
import evlaria.content.tasks.TaskMemoryUpdater
import evlaria.logging.BringgLog
import evlaria.providers.TaskProvider
import evlaria.util.Executors
import java.util.Date

/**
 * The gson parameter is not stored; init only passes it to the realtime event handler.
 */
class BringgChat constructor(private val pollingUserStateProvider: PollingUserStateProvider,
                             private val storage: ChatDatabase,
                             private val usersProvider: ChatUsersDataProvider,
                             private val conversationsProvider: ChatConversationDataProvider,
                             private val messagesProvider: ChatMessagesDataProvider,
                             private val taskMemoryUpdater: TaskMemoryUpdater,
                             private val realTimeConnection: BringgRealTimeConnection,
                             gson: Gson) : ChatDataStore, OnMessageReadListener {

    /**
     * Runs on its own HandlerThread, created and started in init.
     */
    private val pollingWorker: ChatPollingHandler
    private val connectionEventCallback: ChatRealTimeConnectionEventCallback
    private val eventListener: RealTimeEventListener
    /**
     * Copied from usersProvider in init.
     */
    val userId: Long

    companion object {

        fun newInstance(context: Context,
                        credentialsProvider: CredentialsProvider,
                        taskProvider: TaskProvider,
                        pollingUserStateProvider: PollingUserStateProvider,
                        versionName: String,
                        dbPassword: String,
                        apiUrl: String,
                        userId: Long,
                        taskMemoryUpdater: TaskMemoryUpdater,
                        realTimeConnection: BringgRealTimeConnection,
                        executors: Executors): BringgChat {

            // One database per userId; the password is applied by init, not by the constructor.
            val database = ChatDatabase(context, userId)

            // recreate the database if it cannot be opened
            try {
                database.init(dbPassword)
                // Reading readableDB right after init makes an open failure throw inside this try,
                // where it triggers the recreate path.
                database.readableDB

                BringgLog.info("chat", "chat initialized db for userId=$userId")
            } catch (error: Throwable) {
                // Deleting discards any stored chat data; the retried init is outside any try, so
                // a second failure propagates out of newInstance and the log below is skipped.
                database.delete(context)
                database.init(dbPassword)
                BringgLog.nonFatal("ChatDbError", "error creating chat db", error)
            }

            // This Gson is shared by the response parser and the realtime event handler; the Z in
            // the pattern is matched as a literal, so the format itself does not read the text as
            // UTC.
            val gson = GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .create()
            val responseParser = ChatResponseParser(gson)
            // A slash is appended to apiUrl, so a URL that already ends in one yields a double
            // slash.
            val httpService = ChatHttpService(apiUrl + "/", credentialsProvider, versionName, responseParser, context.packageName)
            // Built in dependency order: messagesProvider needs usersProvider, and
            // conversationsProvider needs both; usersProvider fills two parameter slots in each of
            // the next two constructors.
            val usersProvider = ChatUsersDataProvider(userId, database, httpService, executors)
            val messagesProvider = ChatMessagesDataProvider(usersProvider, usersProvider, database, httpService, executors)
            val conversationsProvider = ChatConversationDataProvider(taskProvider, usersProvider, usersProvider, messagesProvider, database, httpService, executors)

            return BringgChat(pollingUserStateProvider,
                    database,
                    usersProvider,
                    conversationsProvider,
                    messagesProvider,
                    taskMemoryUpdater,
                    realTimeConnection,
                    gson)
        }
    }

    init {
        // Read before usersProvider.init() runs.
        userId = usersProvider.userId

        usersProvider.init()
        // start() must precede reading looper, which is null for a thread that has not been
        // started.
        val pollingWorkerThread = HandlerThread("ChatPollingThread")

        pollingWorkerThread.start()
        pollingWorker = ChatPollingHandler(conversationsProvider, pollingUserStateProvider, pollingWorkerThread.looper)
        // Connection events are forwarded to the polling handler; this callback and the event
        // listener are only registered in onTeamsChanged.
        connectionEventCallback = ChatRealTimeConnectionEventCallback(pollingWorker)
        eventListener = ChatRealtimeEventHandler(gson, conversationsProvider)
    }

    /**
     * Builds the message with the local userId, lets the conversations provider record it first,
     * then sends it through the other overload; apply returns the built message after both calls.
     */
    override fun sendMessage(conversationId: Long, payload: LocalChatMessagePayload): ChatMessage {
        return ChatMessage.Builder(conversationId, usersProvider.userId, payload)
                .build().apply {
                    conversationsProvider.onNewLocalUserMessage(this)
                    sendMessage(this)
                }
    }

    override fun sendMessage(message: ChatMessage) {
        // The conversations provider is handed along with the message.
        this.messagesProvider.sendMessage(message, conversationsProvider)
    }

    override fun messages(conversationId: Long): LiveData<List<ChatMessage>> {
        // Either date may be null; this object is passed as the read listener, so reads reported
        // by the messages provider come back through onMessageRead below.
        val firstMessageDate: Date? = conversationsProvider.getFirstMessageDate(conversationId)
        val lastReadTimestamp: Date? = conversationsProvider.getLastReadDate(conversationId)
        return this.messagesProvider.messages(conversationId, firstMessageDate, lastReadTimestamp, this)
    }

    override fun loadPreviousMessages(conversationId: Long) {
        messagesProvider.loadMore(conversationId)
    }

    override fun taskConversation(taskId: Long): LiveData<ConversationResult> {
        return conversationsProvider.taskConversation(taskId)
    }

    override fun loadConversations(page: Int) {
        conversationsProvider.loadConversationPage(page)
    }

    override fun conversations(): LiveData<List<ChatConversation>> {
        return conversationsProvider.conversations()
    }

    override fun unreadConversations(): LiveData<Map<ChatConversation, Collection<ChatMessage>>> {
        return conversationsProvider.unreadConversations()
    }

    /**
     * Called back as OnMessageReadListener and forwarded to the conversations provider.
     */
    override fun onMessageRead(conversationId: Long, timestamp: Date) {
        conversationsProvider.onMessageRead(conversationId, timestamp)
    }

    fun logout(context: Context) {
        // Unregisters listeners and clears provider memory before the database files are deleted.
        tearDown()
        storage.delete(context)
    }

    fun onTeamsChanged(teamIds: Collection<Long>) {
        // An empty list tears down and clears data but keeps the database; any non-empty list
        // registers listeners and initialises conversations for those teams.
        if (teamIds.isEmpty()) {
            tearDown()
            storage.clearAllData()
        } else {
            // This branch runs on each non-empty call, with no check for an earlier registration.
            taskMemoryUpdater.registerTaskRemovedListener(conversationsProvider)
            taskMemoryUpdater.registerTaskListChangedListener(conversationsProvider)
            realTimeConnection.registerEventListener(eventListener)
            realTimeConnection.registerConnectionEventCallback(connectionEventCallback)
            conversationsProvider.initConversations(teamIds)
        }
    }

    fun stopPolling() {
        // Stops polling only; listeners stay registered and provider state is kept.
        pollingWorker.stopPolling()
    }

    private fun tearDown() {
        // Undoes each registration made in onTeamsChanged, then clears each provider and stops
        // polling; the HandlerThread itself keeps running.
        taskMemoryUpdater.unRegisterTaskRemovedListener(conversationsProvider)
        taskMemoryUpdater.unRegisterTaskListChangedListener(conversationsProvider)
        realTimeConnection.unRegisterConnectionEventCallback(connectionEventCallback)
        realTimeConnection.unregisterEventListener(eventListener)
        conversationsProvider.clear()
        messagesProvider.clear()
        usersProvider.clear()
        pollingWorker.stopPolling()
    }
}
