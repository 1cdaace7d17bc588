/*
 * Assembles the driver-facing facades from the SDK client's collaborators, and each facade gets
 * only the providers it needs. The client itself supplies runs, and it backs payments history. One
 * DriverSdkLiveData instance serves as the data property and also receives the task and cluster
 * updates pushed through onTasksChanged and onClustersChanged, so those updates reach whoever
 * observes data.
 */
package evlaria.driver

import androidx.lifecycle.LiveData
import evlaria.BringgSDKClient
import evlaria.NetworkStateProvider
import evlaria.TaskActions
import evlaria.account.LoginApi
import evlaria.account.LoginStateProvider
import evlaria.content.announcements.AdminMessageRepository
import evlaria.content.inventory.InventoryActions
import evlaria.content.inventory.InventoryMemoryStorage
import evlaria.content.polling.TaskFetcher
import evlaria.content.runs.RunActions
import evlaria.controllers.scan.InventoryScanActions
import evlaria.controllers.scan.TaskScanActions
import evlaria.controllers.task.ClusterResult
import evlaria.driver.implementation.DriverSdkActionSubmitter
import evlaria.driver.implementation.DriverSdkAuthenticationActions
import evlaria.driver.implementation.DriverSdkExtras
import evlaria.driver.implementation.DriverSdkInventoryActions
import evlaria.driver.implementation.DriverSdkLiveData
import evlaria.driver.implementation.DriverSdkScanActions
import evlaria.driver.implementation.DriverSdkShiftActions
import evlaria.driver.implementation.DriverSdkTaskActions
import evlaria.driver.infrastructure.DriverSdk
import evlaria.history.payments.PaymentsHistoryApi
import evlaria.history.payments.PaymentsHistoryApiManager
import evlaria.location.home.HomeState
import evlaria.models.BringgUser
import evlaria.models.Home
import evlaria.models.Task
import evlaria.providers.ConfigProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskAndWaypointProvider
import evlaria.providers.TaskJsonProvider
import evlaria.tasks.NoteActions
import evlaria.tasks.WaypointActions
import evlaria.tasks.cluster.ClusterActions
import evlaria.util.Executors
import evlaria.gson.util.GsonUtil

/**
 * The driver SDK over the SDK client: each facade checks login (and mostly shift) state before
 * handing the call to the client's executors.
 */
internal class BringgDriverSdk(
    login: LiveData<Boolean>,
    online: LiveData<Boolean>,
    user: LiveData<BringgUser>,
    homeMap: LiveData<Map<Home, HomeState>>,
    taskFetcher: TaskFetcher,
    loginStateProvider: LoginStateProvider,
    shiftStateProvider: ShiftStateProvider,
    taskProvider: TaskAndWaypointProvider,
    inventoryMemoryStorage: InventoryMemoryStorage,
    loginApi: LoginApi,
    configProvider: ConfigProvider,
    networkStateProvider: NetworkStateProvider,
    taskActions: TaskActions,
    waypointActions: WaypointActions,
    inventoryActions: InventoryActions,
    noteActions: NoteActions,
    taskScanActions: TaskScanActions,
    inventoryScanActions: InventoryScanActions,
    client: BringgSDKClient,
    clusterActions: ClusterActions,
    override val adminMessages: AdminMessageRepository,
    jsonProvider: TaskJsonProvider,
    executors: Executors
) : DriverSdk {

    /**
     * Built once at construction; the same instance is exposed as data and fed by the two change
     * methods below.
     */
    private val liveData = DriverSdkLiveData(login, user, online, taskFetcher, homeMap,
        DriverSdkExtras(jsonProvider, executors))

    override val data = liveData

    /**
     * The authentication facade is the only facade that receives an executor, the main-thread one.
     */
    override val authentication = DriverSdkAuthenticationActions(loginApi, client, executors.mainThread())

    override val shift = DriverSdkShiftActions(configProvider, loginStateProvider, shiftStateProvider,
        networkStateProvider, client)

    override val task = DriverSdkTaskActions(loginStateProvider, shiftStateProvider, taskProvider, taskActions,
        waypointActions, clusterActions)

    override val inventory = DriverSdkInventoryActions(loginStateProvider, shiftStateProvider, inventoryActions)

    /**
     * The scan facade takes the login provider but no shift provider, unlike the task, inventory
     * and action facades.
     */
    override val scan = DriverSdkScanActions(loginStateProvider, taskScanActions, inventoryScanActions)

    /**
     * The action submitter is the only facade given both the task provider and the in-memory
     * inventory storage, along with the note actions.
     */
    override val actions = DriverSdkActionSubmitter(loginStateProvider, shiftStateProvider, client, taskProvider,
        inventoryMemoryStorage, noteActions)

    /**
     * Runs come straight from the client, not from a facade built here.
     */
    override val runs: RunActions = client.runActions

    /**
     * A payments-history manager is created per SDK instance over the client's HTTP executor and
     * error callback, with the shared Gson.
     */
    override val paymentsHistory: PaymentsHistoryApi =
        PaymentsHistoryApiManager(client.httpRequestExecutor, client, client.httpErrorCallback, GsonUtil.gson)

    fun onTasksChanged(taskMap: Map<Long, Task>) = liveData.onTasksChanged(taskMap)

    /**
     * A null cluster result is ignored and never reaches the live data.
     */
    fun onClustersChanged(clusterResult: ClusterResult?) {
        if (clusterResult != null) {
            liveData.onClustersChanged(clusterResult)
        }
    }
}
