/*
 * Builds the customer-as-driver actions object by wrapping the supplied task, waypoint, login and
 * transport-type collaborators in small anonymous adapters and handing them, with the state
 * providers and executors, to a CustomerAsDriverImplementor. Each adapter method forwards straight
 * to one collaborator call, sometimes filling in a fixed 0 argument or reshaping a parameter, so
 * no state is kept here. The providers passed in are held by reference, and the fetcher adapter
 * reads taskFetcherProvider.taskFetcher on every call rather than once.
 */
package evlaria.customer

import com.google.gson.JsonObject
import evlaria.NetworkStateProvider
import evlaria.ShiftActions
import evlaria.TaskActions
import evlaria.account.LoginApi
import evlaria.account.LoginCallback
import evlaria.account.LoginStateProvider
import evlaria.account.LogoutApi
import evlaria.connection.NetworkResult
import evlaria.content.ResultCallback
import evlaria.driver.model.result.TaskStartResult
import evlaria.location.activityDetection.TransportTypeListener
import evlaria.models.Task
import evlaria.models.enums.TransportType
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskFetcherProvider
import evlaria.providers.TaskProvider
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.LeaveWaypointResult
import evlaria.tasks.TaskActionCallback
import evlaria.tasks.TaskEventListener
import evlaria.tasks.UpdateOperationResult
import evlaria.tasks.WaypointActions
import evlaria.util.Executors
import java.util.Date

object ActiveCustomerActionsFactory {

    @JvmStatic
    fun getActiveCustomerActions(
        shiftActions: ShiftActions,
        shiftStateProvider: ShiftStateProvider,
        networkStateProvider: NetworkStateProvider,
        taskActions: TaskActions,
        waypointActions: WaypointActions,
        loginApi: LoginApi,
        logoutApi: LogoutApi,
        taskFetcherProvider: TaskFetcherProvider,
        taskProvider: TaskProvider,
        loginStateProvider: LoginStateProvider,
        taskEventListener: TaskEventListener,
        transportTypeListener: TransportTypeListener,
        sdkExecutors: Executors
    ): CustomerAsDriverImplementor {

        val activeCustomerTaskFetcher = object : ActiveCustomerTaskFetcher {
            override fun fetchAllTasks() {
                // The fetcher is looked up through the provider on each call, so if the provider
                // later returns a different fetcher, that one is used without rebuilding this
                // object.
                taskFetcherProvider.taskFetcher.getOpenTasks()
            }

            override fun fetchTask(id: Long, callback: FetchTaskCallback) {
                taskFetcherProvider.taskFetcher.fetchTask(id, callback)
            }
        }

        val activeCustomerTaskActions = object : ActiveCustomerTaskActions {
            override fun acceptTask(taskId: Long, isFutureTask: Boolean, callback: TaskActionCallback) {
                taskActions.accept(taskId, isFutureTask, callback)
            }

            override fun startTask(taskId: Long, callback: ResultCallback<TaskStartResult>) {
                // A fixed 0 is passed as the second argument to taskActions.startTask; callers of
                // this adapter cannot set it.
                taskActions.startTask(taskId, 0, callback)
            }

            override fun arriveToWayPoint(
                taskId: Long,
                wayPointId: Long,
                serverRequestExtras: JsonObject?,
                callback: ResultCallback<ArriveWaypointResult>
            ) {
                // The same fixed 0 goes in as the third argument, and the extras may be null, as
                // the interface default allows.
                waypointActions.arriveToWayPoint(
                    taskId,
                    wayPointId,
                    0,
                    serverRequestExtras,
                    callback
                )
            }



            override fun leaveWayPoint(
                taskId: Long,
                wayPointId: Long,
                serverRequestExtras: JsonObject?,
                callback: ResultCallback<LeaveWaypointResult>
            ) {
                waypointActions.leaveWayPoint(
                    taskId,
                    wayPointId,
                    0,
                    serverRequestExtras,
                    callback
                )
            }

            override fun updateEta(
                taskId: Long,
                wayPointId: Long,
                eta: Date,
                callback: ResultCallback<UpdateOperationResult>
            ) {
                // The Date is converted to milliseconds since the epoch via getTime before
                // forwarding; for example, a Date one second after the epoch becomes 1000.
                waypointActions.updateWaypointEta(
                    taskId,
                    wayPointId,
                    eta.time,
                    callback
                )
            }

            override fun reportUserTransportType(
                transportType: TransportType,
                task: Task?,
                callback: ResultCallback<NetworkResult>
            ) {
                transportTypeListener.reportUserTransportType(transportType,callback)
            }


        }

        val activeCustomerLoginActions = object : ActiveCustomerLoginActions {
            override fun login(token: String, secret: String, region: String, callback: LoginCallback) {
                // The arguments are reordered here: region is passed first, then token and secret,
                // to loginWithQRCode.
                loginApi.loginWithQRCode(region, token, secret, callback)
            }

            override fun logout() {
                logoutApi.logout()
            }

        }

        // The argument order must match the CustomerAsDriverImplementor constructor: the three
        // adapters go first, followed by the shared providers, listener and executors.
        return CustomerAsDriverImplementor(
            activeCustomerTaskFetcher,
            activeCustomerTaskActions,
            activeCustomerLoginActions,
            shiftActions,
            loginStateProvider,
            networkStateProvider,
            shiftStateProvider,
            taskProvider,
            taskEventListener,
            sdkExecutors
        )
    }

}
