/*
 * Holds one process-wide driver SDK built on a shared BringgSDKClient. init wires the client, an
 * in-memory task store and the driver SDK facade together. It then registers observers that push
 * task and cluster changes into the facade and fetch open tasks when a shift becomes active.
 * driverSdk throws until init has run, and the login callbacks only log.
 */
package evlaria

import android.content.Context

import androidx.annotation.Keep

import evlaria.account.LoginStateListener
import evlaria.content.SdkRealtimeEventHandler
import evlaria.content.tasks.TasksBreaksMemoryStorage
import evlaria.customer.EmptyAppConfiguration
import evlaria.customer.EmptyPermissionVerifier
import evlaria.driver.BringgDriverSdk
import evlaria.driver.infrastructure.DriverSdk
import evlaria.location.geofence.SdkHandsFreeInteraction
import evlaria.logging.BringgLog
import evlaria.models.User
import evlaria.models.configuration.Configuration
import evlaria.providers.NotificationProvider
import evlaria.util.TimeUtil

import kotlin.jvm.JvmStatic

@Keep
object DriverSdkProvider : LoginStateListener {

  private var sdkClient: BringgSDKClient? = null
  private var driverSDK: BringgDriverSdk? = null

  @Keep @JvmStatic fun driverSdk(): DriverSdk = driverSDK ?: throw RuntimeException("Sdk must be initialized before getting instance")

  override fun onUserLoggedIn(region: String, user: User, configuration: Configuration) {
    BringgLog.info("DriverSdkProvider", "user logged in to Bringg, " +
        "region=$region\nuser=$user\nconfig=$configuration")

  }

  override fun onLoggedOut() {
    BringgLog.info("DriverSdkProvider", "user logged out from Bringg")
  }

  override fun onAuthenticationError() {
    BringgLog.info("DriverSdkProvider", "user unauthenticated")
  }

  @Keep @JvmStatic fun init(context: Context, notificationProvider: NotificationProvider) {

    // Prefers the application context so the long-lived singleton does not hold the caller's
    // context; the given context is used only if that is null.
    val appContext = context.applicationContext ?: context
    // TimeUtil is initialised on every call, while the block below is guarded, so repeated init
    // calls do not build a second client.
    TimeUtil.init(appContext)

    if (sdkClient == null) {

      // One store fills two client parameters and is also passed to the facade, so all of them
      // share one view of tasks and breaks.
      val tasksStorage = TasksBreaksMemoryStorage()

      val bringgSdk = BringgSDKClient(
          appContext,
          EmptyAppConfiguration(),
          tasksStorage,
          tasksStorage,
          SdkRealtimeEventHandler(),
          EmptyPermissionVerifier(),
          notificationProvider,
          this@DriverSdkProvider
      )
      sdkClient = bringgSdk

      tasksStorage.init(bringgSdk)

      val sdk = BringgDriverSdk(
          bringgSdk.isLoggedInLiveData(),
          bringgSdk.isShiftActive(),
          bringgSdk.user,
          bringgSdk.homeBaseManager.homeStateMapLiveData,
          bringgSdk.taskFetcher,
          bringgSdk,
          bringgSdk,
          tasksStorage,
          bringgSdk.inventoryMemoryStorage,
          bringgSdk.loginApi,
          bringgSdk,
          bringgSdk,
          bringgSdk.taskActions,
          bringgSdk.waypointActions,
          bringgSdk.inventoryActions,
          bringgSdk.waypointNoteActions,
          bringgSdk.taskScanActions,
          bringgSdk.inventoryScanActions,
          bringgSdk,
          bringgSdk.clusterActions,
          bringgSdk.adminMessageRepository,
          bringgSdk.sdkDbStorage,
          bringgSdk.sdkExecutors
      )
      driverSDK = sdk
      // Set after construction because it needs the finished client and this provider.
      bringgSdk.handsFreeInteraction = SdkHandsFreeInteraction(bringgSdk, bringgSdk.geofenceEventHandlerProvider,
          bringgSdk.waypointGeofenceEvents, this@DriverSdkProvider)
      bringgSdk.setLocationWaypointProvider(tasksStorage)
      bringgSdk.setTaskInventoryChangedListener(tasksStorage)

      // observeForever has no lifecycle owner, so these observers stay registered unless they are
      // removed explicitly.
      tasksStorage.tasksAndBreaks
          .observeForever { tasks -> sdk.onTasksChanged(tasks.taskMap) }

      tasksStorage.clusterAreas
          .observeForever { sdk.onClustersChanged(it) }

      bringgSdk.isShiftActive()
          .observeForever { isOnShift: Boolean ->
            if (isOnShift) {
              // Runs on each active-shift value, including a current true value delivered when the
              // observer is registered.
              bringgSdk.getTaskFetcher().getOpenTasks()
            }
          }
    }
  }

}
