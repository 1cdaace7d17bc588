/*
 * Builds and holds one process-wide active-customer SDK client. The first init call creates it
 * from a context, a notification provider and settings. That call wires together the underlying
 * SDK client, an in-memory task-and-break store, the customer actions, and the LiveData observers
 * that link them. Later init calls only replace the stored settings and return the existing
 * client. customerSdk fails until init has run. The object also serves the current settings and
 * reacts to login state, fetching the user's tasks once a user logs in.
 */
package evlaria

import android.content.Context
import androidx.annotation.Keep
import evlaria.account.LoginStateListener
import evlaria.connection.enums.BringgEnvironment
import evlaria.connection.http.models.ServerConfig
import evlaria.content.SdkRealtimeEventHandler
import evlaria.content.SdkTaskSerializer
import evlaria.content.tasks.TasksBreaksMemoryStorage
import evlaria.customer.ActiveCustomerActionsFactory
import evlaria.customer.ActiveCustomerClient
import evlaria.customer.ActiveCustomerTransportTypeListener
import evlaria.customer.CustomerAsDriverImplementor
import evlaria.customer.EmptyAppConfiguration
import evlaria.customer.EmptyPermissionVerifier
import evlaria.customer.SdkSettings
import evlaria.customer.controllers.CustomerSdkHandsFreeController
import evlaria.location.geofence.SdkHandsFreeInteraction
import evlaria.logging.BringgLog
import evlaria.models.User
import evlaria.models.configuration.Configuration
import evlaria.providers.NotificationProvider
import evlaria.providers.SdkSettingsProvider
import evlaria.providers.TaskProvider
import evlaria.tasks.TaskEventListener
import evlaria.util.ext.nonEmpty

@Keep
object ActiveCustomerSdkFactory : SdkSettingsProvider, LoginStateListener {

    /**
     * Holds settings built with no options until init stores its own.
     */
    private var settings: SdkSettings = SdkSettings.Builder().build()
    /**
     * Set by createSdkClient; a non-null value means the wiring has already been done and init
     * returns this instance.
     */
    private var activeCustomerClient: ActiveCustomerClient? = null
    /**
     * Null until createSdkClient runs, yet dereferenced with !! by onUserLoggedIn and the wiring
     * below.
     */
    private var activeCustomerActions: CustomerAsDriverImplementor? = null

    @JvmStatic
    @Keep
    fun customerSdk(): BringgSdkActiveCustomerClient {
        return activeCustomerClient ?: throw RuntimeException("Sdk must be initialized before getting instance")
    }

    @JvmStatic
    fun init(context: Context, notificationProvider: NotificationProvider, sdkSettings: SdkSettings): BringgSdkActiveCustomerClient {
        // Settings are replaced on every call, even when a client already exists. So
        // getSdkSettings reflects the latest init, while an existing client keeps the server setup
        // chosen from earlier settings.
        settings = sdkSettings
        return activeCustomerClient ?: createSdkClient(context, notificationProvider, sdkSettings)
    }

    private fun createSdkClient(context: Context, notificationProvider: NotificationProvider, sdkSettings: SdkSettings): ActiveCustomerClient {
        // Prefers the application context and falls back to the passed context when that is null.
        val applicationContext = context.applicationContext ?: context
        val taskEventListener = SdkRealtimeEventHandler()
        val breaksStorage = TasksBreaksMemoryStorage()
        // The same in-memory breaks storage instance fills two constructor parameters, and this
        // object is passed as the last argument.
        val bringgSdkClient = BringgSDKClient(applicationContext, EmptyAppConfiguration(), breaksStorage, breaksStorage, taskEventListener, EmptyPermissionVerifier(), notificationProvider, this)
        sdkSettings.apply {
            // A custom server is used only when both the API and realtime URLs are non-empty. In
            // that case the API URL is saved under manual_server, and the client gets a local
            // server config, the LOCAL environment and region local.
            if (bringgApiUrl.nonEmpty() && bringgRealtimeUtl.nonEmpty()) {
                bringgSdkClient.sharedPreferencesWrapper.edit().putString("manual_server", bringgApiUrl).apply()
                bringgSdkClient.setSelectedServerConfig(ServerConfig("local", bringgApiUrl!!, bringgRealtimeUtl!!))
                bringgSdkClient.environment = BringgEnvironment.LOCAL
                bringgSdkClient.region = "local"
            }
        }
        val geofenceEventHandlerProvider = bringgSdkClient.geofenceEventHandlerProvider
        val geofenceEvents = bringgSdkClient.waypointGeofenceEvents
        // Hands-free interaction is built from the client's geofence handler provider and its
        // waypoint geofence events.
        bringgSdkClient.handsFreeInteraction = SdkHandsFreeInteraction(bringgSdkClient, geofenceEventHandlerProvider, geofenceEvents, this)
        // The actions must exist before the tasks observer below, which dereferences them with !!.
        activeCustomerActions = createActiveCustomerActions(bringgSdkClient, breaksStorage)
        // The breaks storage is initialised with the client before its tasksAndBreaks LiveData is
        // observed. From then on, task map changes feed the actions' onTasksChanged.
        breaksStorage.init(bringgSdkClient)
        breaksStorage.tasksAndBreaks.observeForever(TasksObserver(activeCustomerActions!!))
        // The client receives the login and shift LiveData, the SDK client, the actions, and a
        // serializer over the breaks storage and the SDK database storage.
        val client = ActiveCustomerClient(
                bringgSdkClient.isLoggedInLiveData,
                bringgSdkClient.isShiftActive,
                bringgSdkClient,
                activeCustomerActions!!,
                SdkTaskSerializer(breaksStorage, bringgSdkClient.sdkDbStorage)
        )
        // Location listening follows shift activity: the client is registered while the shift is
        // active and unregistered otherwise.
        bringgSdkClient.isShiftActive.observeForever(LocationListenerObserver(bringgSdkClient, client))
        // Stored before the active-task observer is attached, because observeForever may deliver a
        // current value at once and call into the client during this method.
        activeCustomerClient = client
        activeCustomerActions!!.activeTask().observeForever(ActiveTaskObserver(client))
        return client
    }

    /**
     * Builds the customer actions from the SDK client and its sub-components, then attaches a
     * hands-free controller to the client's geofence events before returning the actions.
     */
    private fun createActiveCustomerActions(sdkClient: BringgSDKClient, provider: TaskProvider): CustomerAsDriverImplementor {
        // Waypoint arrival and completion are ignored here; only task removal is forwarded to the
        // SDK client.
        val activeCustomerTaskEventListener = object: TaskEventListener {

            // On way point arrived
            override fun onWayPointArrived(taskId: Long, wayPointId: Long) { }

            // Task way point done
            override fun onWayPointDone(taskId: Long, wayPointId: Long) { }

            // Task removed
            override fun onTaskRemoved(id: Long) {
                sdkClient.onTaskRemoved(id)
            }
        }
        // The SDK client fills most parameters itself, the provider is the breaks storage passed
        // in by createSdkClient, and the executors come from the client.
        val actions = ActiveCustomerActionsFactory.getActiveCustomerActions(
                sdkClient,
                sdkClient,
                sdkClient,
                sdkClient.taskActions,
                sdkClient.waypointActions,
                sdkClient.loginApi,
                sdkClient,
                sdkClient,
                provider,
                sdkClient,
                activeCustomerTaskEventListener,
                ActiveCustomerTransportTypeListener(sdkClient.activityController),
                sdkClient.sdkExecutors)
        // The controller is attached with observeForever, which needs no lifecycle owner.
        val handsFreeController = CustomerSdkHandsFreeController(sdkClient, sdkClient.waypointActions, actions)
        sdkClient.geofenceEvents().observeForever(handsFreeController)
        return actions
    }

    /**
     * Returns the settings from the latest init, or the defaults before any init.
     */
    override fun getSdkSettings() = settings

    override fun onUserLoggedIn(region: String, user: User, configuration: Configuration) {
        BringgLog.info("ActiveCustomerSdk", "user logged in to Bringg, region=$region\nuser=$user\nconfig=$configuration")
        // Requires createSdkClient to have set the actions; otherwise the !! throws.
        activeCustomerActions!!.fetchUserTasks()
    }

    /**
     * Only logs; no state held by this object is reset.
     */
    override fun onLoggedOut() {
        BringgLog.info("ActiveCustomerSdk", "user logged out from Bringg")
    }

    override fun onAuthenticationError() {
        BringgLog.info("ActiveCustomerSdk", "user is unauthenticated")
    }

}
