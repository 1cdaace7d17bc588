/*
 * Manages one BringgChat instance, driven by the database password and by configuration updates. A
 * non-blank password passed to init is stored and subscribes to configuration updates. Each new
 * configuration goes through initializeChatIfNeeded. That method checks the in-app messaging flag,
 * user id, auth token and stored password, then either creates the chat or posts a runnable to the
 * main thread. A blank password clears the chat through clearChat. clearChat publishes null to the
 * chat LiveData, detaches the team-ids observer and logs the instance out.
 */
package evlaria.chat

import android.content.Context
import android.text.TextUtils
import androidx.annotation.MainThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.chat.ChatInitRunnable
import app.chat.ChatRefreshRunnable
import app.chat.ChatResumeRunnable
import app.chat.ChatStartRunnable
import app.chat.ChatStopRunnable
import app.chat.ChatUserStartRunnable
import evlaria.account.CredentialsProvider
import evlaria.chat.interfaces.ChatDataStore
import evlaria.chat.managers.BringgChat
import evlaria.configuration.ConfigUpdate
import evlaria.configuration.IConfigChangeNotifier
import evlaria.connection.http.base.BringgHttpRequestExecutor
import evlaria.connection.realtime.BringgRealTimeConnection
import evlaria.content.polling.PollingUserStateProvider
import evlaria.content.tasks.TaskMemoryUpdater
import evlaria.logging.BringgLog
import evlaria.models.configuration.Configuration
import evlaria.providers.TaskProvider
import evlaria.util.Executors
import evlaria.util.Utils
import evlaria.util.annotations.Mockable

@Mockable
open class ChatProvider internal constructor(@JvmField val context: Context,
                                             private val taskProvider: TaskProvider,
                                             val pollingUserStateProvider: PollingUserStateProvider,
                                             private val taskMemoryUpdater: TaskMemoryUpdater,
                                             @JvmField val configChangeNotifier: IConfigChangeNotifier,
                                             private val realTimeConnection: BringgRealTimeConnection,
                                             private val credentialsProvider: CredentialsProvider,
                                             private val httpConnectionManager: BringgHttpRequestExecutor,
                                             private val executors: Executors) {

    @JvmField val tag = "ChatProvider"
    /**
     * Null signals that no chat is available; clearChat posts null here.
     */
    @JvmField val mutableChatData = MutableLiveData<ChatDataStore?>()
    @JvmField var chat: BringgChat? = null
    /**
     * Set by init and read by initializeChatIfNeeded on each configuration update. logout sets it
     * to null.
     */
    private var currentDbPass: String? = null
    val getChatLiveData: LiveData<ChatDataStore?> = mutableChatData

    fun init(dbPass: String?) {
        BringgLog.info(tag, "chat login state changed, dbPass=${Utils.getStringHiddenStringValue(dbPass)}")
        // A null, empty or whitespace-only password counts as logged out. Because removeObserver
        // and the @MainThread clearChat run directly here, this branch must be called on the main
        // thread.
        if (dbPass == null || dbPass.isBlank()) {
            configChangeNotifier.configurationUpdateLiveData().removeObserver(configObserver)
            clearChat(context)
        } else {
            currentDbPass = dbPass
            // Repeated calls do not add the observer twice. If the configuration LiveData already
            // holds a value, it is delivered immediately, so initializeChatIfNeeded runs right
            // away.
            configChangeNotifier.configurationUpdateLiveData().observeForever(configObserver)
        }
    }

    /**
     * With the password set to null, later configuration updates that pass the user and token
     * checks reach the ChatRefreshRunnable branch.
     */
    fun logout() {
        currentDbPass = null
        executors.mainThread().execute { clearChat(context) }
    }

    /**
     * Does nothing while no chat exists; clearChat removes it.
     */
    @JvmField val teamIdsObserver = Observer<Collection<Long>> { newTeamIds ->
        chat?.onTeamsChanged(newTeamIds)
    }

    private val configObserver = Observer<ConfigUpdate> { configUpdate ->
        val configuration = configUpdate?.new
        if (configuration != null) {
            initializeChatIfNeeded(configuration)
        }
    }

    /**
     * The checks run in order. Example: messaging on, userId 42, a non-empty token, a stored
     * password and no chat creates a chat and posts ChatUserStartRunnable(this, 42). With an
     * existing chat whose userId is 7, it posts ChatInitRunnable instead. With userId 42 it reuses
     * the chat and posts nothing.
     */
    fun initializeChatIfNeeded(configuration: Configuration) {
        val useInAppMessaging = configuration.useInAppMessaging()
        // With messaging off and no chat, nothing happens.
        if (!useInAppMessaging && chat != null) {
            BringgLog.info(tag, "executing chat logout - useInAppMessaging=false")
            executors.mainThread().execute(ChatStartRunnable(this))
        } else if (useInAppMessaging) {
            val currentUserId = credentialsProvider.userId
            // A userId of 0 is treated as having no user.
            if (currentUserId == 0L) {
                BringgLog.info(tag, "executing chat logout - invalid userId=$currentUserId")
                executors.mainThread().execute(ChatStopRunnable(this))
            } else if (TextUtils.isEmpty(credentialsProvider.authenticationToken)) {
                BringgLog.info(tag, "executing chat logout - invalid authToken")
                executors.mainThread().execute(ChatResumeRunnable(this))
            } else {
                val dbPass = currentDbPass
                if (dbPass.isNullOrBlank()) {
                    BringgLog.info(tag, "executing chat logout - invalid db")
                    executors.mainThread().execute(ChatRefreshRunnable(this))
                } else {
                    // The local copy lets the compiler smart-cast the mutable field.
                    val chat = chat
                    if (chat == null) {
                        BringgLog.info(tag, "initializing chat for userId=$currentUserId")
                        val appVersion: String = Utils.getVersionName(context)
                        val currentHost = httpConnectionManager.getCurrentHost()
                        // The field is assigned before the runnable is posted, so a second update
                        // arriving in between takes the compare-or-reuse branch and does not build
                        // another instance.
                        this.chat = BringgChat.newInstance(context,
                                credentialsProvider,
                                taskProvider,
                                pollingUserStateProvider,
                                appVersion,
                                dbPass,
                                currentHost,
                                currentUserId,
                                taskMemoryUpdater,
                                realTimeConnection,
                                executors)
                        executors.mainThread().execute(ChatUserStartRunnable(this, currentUserId))
                    } else {
                        val chatUserId = chat.userId
                        if (currentUserId != chatUserId) {
                            BringgLog.info(tag, "executing chat logout - userId changed, chatUser=$chatUserId, currentUserId=$currentUserId")
                            executors.mainThread().execute(ChatInitRunnable(this, configuration))
                        } else {
                            BringgLog.info(tag, "reusing chat instance for userId=$currentUserId")
                        }
                    }
                }
            }
        }
    }

    fun stopPolling() {
        chat?.stopPolling()
    }

    @MainThread
    fun clearChat(context: Context) {
        // The block runs only when a chat exists; otherwise the call does nothing.
        chat?.run {
            BringgLog.info(tag, "logging out from chat")
            chat = null
            // postValue delivers asynchronously, so observers see null only after the main thread
            // processes it.
            mutableChatData.postValue(null)
            configChangeNotifier.teamIdsUpdateLiveData().removeObserver(teamIdsObserver)
            // This resolves to the chat instance's method, because ChatProvider.logout takes no
            // arguments.
            logout(context)
            BringgLog.info(tag, "chat instance destroyed")
        }
    }
}
