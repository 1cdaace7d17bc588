/*
 * Runs a customer acting as a driver: it logs in, goes online by starting a shift, and then keeps
 * at most one active task, which it starts, moves through waypoints and drops when it is done.
 * activeTask is the shared state that every waypoint, ETA and transport call reads, and
 * activeTaskLiveData publishes it to observers. isGoingOnline and isGoingOffline stop shift
 * transitions from overlapping while a shift request is still pending. Starting a task runs as a
 * chain of callbacks that re-enter startActiveTask, and task list updates arrive through
 * onTasksChanged. Removing a task either promotes the next assigned task or ends the shift.
 */
package evlaria.customer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject

import evlaria.NetworkStateProvider
import evlaria.ShiftActions
import evlaria.account.LoginCallback
import evlaria.account.LoginError
import evlaria.account.LoginMerchant
import evlaria.account.LoginStateProvider
import evlaria.account.oidc.OpenIdConnectLoginConfig
import evlaria.connection.NetworkResult
import evlaria.content.ResultCallback
import evlaria.driver.model.result.TaskStartResult
import evlaria.gson.util.GsonUtil
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.Task
import evlaria.models.TaskActionConstants
import evlaria.models.TaskState
import evlaria.models.enums.LoginResult
import evlaria.models.enums.LogoutResult
import evlaria.models.enums.TransportType
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.shift.StartShiftCallback
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.LeaveWaypointResult
import evlaria.tasks.TaskActionCallback
import evlaria.tasks.TaskEventListener
import evlaria.tasks.UpdateOperationResult
import evlaria.util.Executors

import java.util.Date

class CustomerAsDriverImplementor(private val activeCustomerTaskFetcher: ActiveCustomerTaskFetcher,
                                           private val activeCustomerTaskActions: ActiveCustomerTaskActions,
                                           internal val activeCustomerLoginActions: ActiveCustomerLoginActions,
                                           internal val shiftActions: ShiftActions,
                                           private val loginStateProvider: LoginStateProvider,
                                           internal val networkStateProvider: NetworkStateProvider,
                                           private val shiftStateProvider: ShiftStateProvider,
                                           private val taskProvider: TaskProvider,
                                           private val taskEventListener: TaskEventListener,
                                           internal val sdkExecutors: Executors) : ActiveCustomerActionsAndEventListener {

    internal var TAG = "ActiveCustomerActions"
    /**
     * The single task that waypoint and ETA calls act on. startActiveTask and updateActiveTask set
     * it; goOffline, onActiveTaskRemoved and a failed accept clear it.
     */
    internal var activeTask: Task? = null
    /**
     * Starts with an empty TaskState, so observers always have a value. Writes through .value are
     * sent to the main thread executor, while onTasksChanged uses postValue.
     */
    internal var activeTaskLiveData: MutableLiveData<TaskState> = MutableLiveData(TaskState())
    /**
     * While true, onTasksChanged ignores updates and updateActiveTask will not start a second
     * shift request.
     */
    internal var isGoingOnline = false
    /**
     * While true, a repeated goOffline reports SUCCESS at once instead of calling endShift again.
     */
    internal var isGoingOffline = false

    override fun activeTask(): LiveData<TaskState> = activeTaskLiveData

    /**
     * The caller receives SUCCESS before the task fetch begins. Tasks are therefore loaded only
     * after a successful login.
     */
    override fun login(token: String, secret: String, region: String, callback: ResultCallback<LoginResult>) {
        activeCustomerLoginActions.login(token, secret, region, object : LoginCallback {
            override fun onLoginSuccess() {
                callback.onResult(LoginResult.SUCCESS)
                fetchUserTasks()
            }

            override fun onLoginFailed(loginError: LoginError) {
                BringgLog.error(TAG, "got login error response, loginError={$loginError")
                // Folds the detailed login errors into fewer public results. For example, both
                // TIMEOUT and CONNECTIVITY become FAILED_NETWORK_ERROR.
                when (loginError) {
                    LoginError.INVALID_REGION, LoginError.INVALID_CREDENTIALS -> callback.onResult(LoginResult.FAILED_INVALID_USER_CREDENTIALS)
                    LoginError.TIMEOUT, LoginError.CONNECTIVITY -> callback.onResult(LoginResult.FAILED_NETWORK_ERROR)
                    LoginError.OPEN_ID_CONNECT -> callback.onResult(LoginResult.FAILED_INVALID_CONFIGURATION_ERROR)
                    LoginError.UNAUTHORIZED_AS_DRIVER, LoginError.LOCKED -> callback.onResult(LoginResult.FAILED_INVALID_USER_ERROR)
                    LoginError.CANCELED, LoginError.INVALID_RESPONSE, LoginError.UNKNOWN -> callback.onResult(LoginResult.FAILED_TO_LOGIN)
                    else -> {
                        // do nothing
                    }
                }
            }

            // No merchant is chosen on the user's behalf, so a multi-merchant account cannot log
            // in through this interface.
            override fun onLoginMultipleResults(merchants: List<LoginMerchant>) {
                BringgLog.error(TAG, "got multiple merchant response, customer interface doesn't support multiple merchants, merchants=$merchants")
                callback.onResult(LoginResult.FAILED_INVALID_USER_ERROR)
            }

            override fun onShouldLoginWithSSO(config: OpenIdConnectLoginConfig) {
                BringgLog.error(TAG, "got merchant sso login response, customer interface doesn't support sso login, config=$config")
                callback.onResult(LoginResult.FAILED_INVALID_CONFIGURATION_ERROR)
            }
        })
    }

    /**
     * The task listener and the LiveData are cleared here first. goOffline then nulls activeTask
     * and ends the shift if one is running.
     */
    override fun logout(callback: ResultCallback<LogoutResult>) {
        activeTask?.let {
            taskEventListener.onTaskRemoved(it.id)
            activeTaskLiveData.value = TaskState()
        }
        goOffline(CustomerAsDriverImplementorLogoutClosure(this, callback))
    }

    fun fetchUserTasks() {
        activeCustomerTaskFetcher.fetchAllTasks()
    }

    /**
     * Checks login first. If the task is held locally it starts at once; otherwise the task is
     * fetched by id, and the closure receives the fetch result along with the caller's callback.
     */
    override fun startTask(id: Long, callback: ResultCallback<TaskStartResult>) {
        if (!loginStateProvider.isLoggedIn()) {
            callback.onResult(TaskStartResult.Error(TaskStartResult.ErrorCode.NOT_LOGGED_IN))
            return
        }

        val task = taskProvider.getTaskById(id)
        task?.let {
            startActiveTask(it, callback)
            return
        }

        // in case we don't currently have task, try fetching the task from API
        BringgLog.info(LogTag.TASK_START, "start task called for task which was not found locally, fetching taskId=$id")
        activeCustomerTaskFetcher.fetchTask(id, CustomerAsDriverImplementorStartTaskClosure(this, callback, id))
    }

    /**
     * Runs a re-entrant sequence: check availability, replace any previous active task, go online,
     * accept, then start. For example, if a task is not accepted and the user is on shift,
     * acceptTask succeeds, this method runs again with the accepted copy, and that call reaches
     * updateActiveTask and startTask.
     */
    fun startActiveTask(task: Task, callback: ResultCallback<TaskStartResult>) {
        BringgLog.info(LogTag.TASK_START, "calling start task for task=$task")
        if (!task.isAvailable) {
            callback.onResult(TaskStartResult.Error(TaskStartResult.ErrorCode.ALREADY_DONE))
            return
        }

        activeTask?.let {
            // Only a different task is reported as removed. Re-entry with the same task, by Task
            // equality, keeps it without a removal event.
            if (task != it) {
                onActiveTaskRemoved(it)
            }
        }
        // Set before going online, so that waypoint calls already target this task while the shift
        // request is pending.
        activeTask = task
        if (!isLoggedInAndOnShift()) {
            goOnline(CustomerAsDriverImplementorStartActiveTaskGoOnlineClosure(this, task, callback))
            return
        }

        if (!task.isAccepted) {
            activeCustomerTaskActions.acceptTask(task.id, task.isFuture, object : TaskActionCallback {
                override fun onActionFailed(errorCode: Int) {
                    BringgLog.error(TAG, "error [$errorCode] when trying to accept active task, dismissing task=$task")
                    // With activeTask cleared, later waypoint and ETA calls answer TASK_NOT_FOUND
                    // instead of acting on a task that was never accepted.
                    activeTask = null
                    // in any case we do not start the task
                    callback.onResult(TaskStartResult.Error(TaskStartResult.ErrorCode.NOT_ACCEPTED))
                }

                override fun onActionDone() {
                    // Re-entering with the task as now held, which reports isAccepted: a task list
                    // update during the start may have replaced the object this call began with.
                    val accepted = taskProvider.getTaskById(task.id) ?: task
                    activeTask = accepted
                    startActiveTask(accepted, callback)
                }
            })
        } else {
            // This branch runs only after isLoggedInAndOnShift passed, so updateActiveTask
            // normally just publishes the task state before the start request goes out.
            updateActiveTask(task)
            activeCustomerTaskActions.startTask(task.id, CustomerAsDriverImplementorStartActiveTaskResultClosure(this, task, callback))
        }
    }

    override fun arriveToWaypoint(callback: ResultCallback<ArriveWaypointResult>) {
        arriveToActiveWaypoint(null, callback)
    }

    /**
     * The vehicle is serialized under "vehicle_data". The overload without a vehicle sends null
     * params instead.
     */
    override fun arriveToWaypoint(vehicle: CustomerVehicle, callback: ResultCallback<ArriveWaypointResult>) {
        val params = JsonObject()
        params.add("vehicle_data", GsonUtil.parseToJson(vehicle))
        arriveToActiveWaypoint(params, callback)
    }

    fun arriveToActiveWaypoint(serverRequestParams: JsonObject?, callback: ResultCallback<ArriveWaypointResult>) {
        val task = activeTask
        if (task == null) {
            callback.onResult(ArriveWaypointResult(TaskActionConstants.TASK_NOT_FOUND))
            return
        }

        // The waypoint id is read from the activeTask object held at call time.
        activeCustomerTaskActions.arriveToWayPoint(task.id, task.currentWayPointId, serverRequestParams, callback)
    }

    override fun leaveWaypoint(callback: ResultCallback<LeaveWaypointResult>) {
        val task = activeTask
        if (task == null) {
            callback.onResult(LeaveWaypointResult(TaskActionConstants.TASK_NOT_FOUND))
            return
        }

        // The callback uses the captured task, so its isDone check refers to the task this call
        // began with, even if activeTask changes meanwhile.
        activeCustomerTaskActions.leaveWayPoint(task.id, task.currentWayPointId, null, object : ResultCallback<LeaveWaypointResult> {
            override fun onResult(result: LeaveWaypointResult) {
                // A finished task is removed before the caller gets the leave result. Observers
                // therefore see the removal first.
                if (task.isDone) {
                    onActiveTaskRemoved(task)
                }
                callback.onResult(result)
            }
        })
    }

    override fun updateWaypointEta(eta: Date, callback: ResultCallback<UpdateOperationResult>) {
        val task = activeTask
        if (task == null) {
            callback.onResult(UpdateOperationResult.error(UpdateOperationResult.Error.TASK_NOT_FOUND))
            return
        }

        activeCustomerTaskActions.updateEta(task.id, task.currentWayPointId, eta, callback)
    }

    override fun setUserTransportType(transportType: TransportType, callback: ResultCallback<NetworkResult>) {
        // activeTask is passed even when it is null, so the transport type can be reported without
        // an active task.
        activeCustomerTaskActions.reportUserTransportType(transportType, activeTask, callback)
    }

    /**
     * Has three outcomes. Without a login it reports USER_IS_NOT_LOGGED_IN; if already on shift it
     * reports SUCCESS without touching the flags; otherwise it starts a shift and waits for
     * approval.
     */
    fun goOnline(callback: ResultCallback<ConnectResult>) {
        if (!loginStateProvider.isLoggedIn()) {
            callback.onResult(ConnectResult.USER_IS_NOT_LOGGED_IN)
            return
        }

        if (isLoggedInAndOnShift()) {
            callback.onResult(ConnectResult.SUCCESS)
            return
        }

        isGoingOnline = true
        isGoingOffline = false
        shiftActions.startShiftAndWaitForApproval(true, object : StartShiftCallback {

            override fun onShiftStarted() {
                callback.onResult(ConnectResult.SUCCESS)
                // The flag is also cleared on failure, in onShiftStartFailed.
                isGoingOnline = false
            }

            override fun onShiftStartFailed(errorCode: Int) {
                isGoingOnline = false
                BringgLog.error(TAG, "become online failed, errorCode=$errorCode")
                // A disconnected device is reported as DEVICE_OFFLINE whatever the error code, so
                // the code-based mapping below applies only while the connection is online.
                if (!networkStateProvider.isConnectionStatusOnline) {
                    callback.onResult(ConnectResult.DEVICE_OFFLINE)
                } else {
                    // these shift errors need actions taken before going online
                    when (errorCode) {
                        // Codes 7 and 8 map to
                        // CONFIGURATION_DEMANDS_ACTIONS_NOT_TAKEN_BEFORE_BECOMING_ONLINE. Every
                        // other code maps to ACTION_REJECTED_BY_REMOTE.
                        7, 8 -> callback.onResult(ConnectResult.CONFIGURATION_DEMANDS_ACTIONS_NOT_TAKEN_BEFORE_BECOMING_ONLINE)
                        else -> callback.onResult(ConnectResult.ACTION_REJECTED_BY_REMOTE)
                    }
                }
            }

            override fun onShiftStartFailedWithOptionToForceNewShift(forceNewShift: Boolean, errorCode: Int) {
                // never force a new shift for the active customer
                onShiftStartFailed(errorCode)
                isGoingOnline = false
            }
        })
    }

    /**
     * If the task is available but the user is offline and no go-online is pending, it first goes
     * online and calls itself again on SUCCESS. Any other result leaves the LiveData unchanged.
     * Otherwise it posts the task state on the main thread.
     */
    internal fun updateActiveTask(task: Task) {
        activeTask = task
        // The isGoingOnline check stops a second shift start while the re-entrant call from the
        // goOnline callback is still pending.
        if (task.isAvailable && !isLoggedInAndOnShift() && !isGoingOnline) {
            goOnline(object : ResultCallback<ConnectResult> {
                override fun onResult(result: ConnectResult) {
                    if (ConnectResult.SUCCESS == result) {
                        BringgLog.info(LogTag.START_SHIFT, "online result for active task=$result")
                        updateActiveTask(task)
                    }
                }
            })
        } else {
            // update the live data on the main thread
            sdkExecutors.mainThread().execute {
                activeTaskLiveData.value = TaskState(task)
            }
        }
    }

    /**
     * activeTask is cleared before the early return, so even a call that skips endShift leaves no
     * active task.
     */
    fun goOffline(callback: ResultCallback<DisconnectResult>) {
        activeTask = null
        if (!isLoggedInAndOnShift() || isGoingOffline) {
            callback.onResult(DisconnectResult.SUCCESS)
            return
        }

        isGoingOffline = true
        shiftActions.endShift(CustomerAsDriverImplementorGoOfflineClosure(this, callback))
    }

    /**
     * The listener is told synchronously. Choosing the next task is deferred to the main thread
     * together with the LiveData updates.
     */
    internal fun onActiveTaskRemoved(task: Task) {
        activeTask = null
        taskEventListener.onTaskRemoved(task.id)
        // update the live data on the main thread
        sdkExecutors.mainThread().execute(
                Runnable {
                    // Setting the finished task's state and then an empty state on the main thread
                    // lets active observers receive both values in order, so they can show how the
                    // task ended before it clears.
                    activeTaskLiveData.value = TaskState(task)
                    activeTaskLiveData.value = TaskState()

                    // check for other tasks
                    val taskList = taskProvider.taskList
                    // Only assigned tasks count here, whereas onTasksChanged looks for available
                    // tasks that are not free.
                    val availableTasks = taskList.filter {
                        it.isAssigned
                    }
                    // If nothing is assigned, the shift ends. Otherwise the chosen task becomes
                    // active, which may start going online again through updateActiveTask.
                    val availableTask = pickNextTask(availableTasks)
                    if (availableTask == null) {
                        // no other assigned task
                        goOffline(CustomerAsDriverImplementorOnActiveTaskRemovedClosure())
                    } else {
                        // update remaining task
                        updateActiveTask(availableTask)
                    }
                }
        )
    }

    /**
     * Ignored while going online. If an active task exists, it is removed when missing from
     * taskMap or refreshed through postValue when present, and the method returns. Otherwise an
     * available, non-free task may be adopted.
     */
    fun onTasksChanged(taskMap: Map<Long, Task>) {
        if (isGoingOnline) {
            return
        }

        // check active task
        activeTask?.let { activeTask ->
            val updatedActiveTask = taskMap[activeTask.id]
            if (updatedActiveTask == null) {
                // done or dismissed
                onActiveTaskRemoved(activeTask)
            } else {
                // refresh the ui with the updated task
                activeTaskLiveData.postValue(TaskState(updatedActiveTask))
            }

            return
        }

        // get first available task
        if (activeTask == null || !activeTask!!.isAvailable) {
            val availableTasks = taskMap.values.filter {
                it.isAvailable && !it.isFree
            }
            pickNextTask(availableTasks)?.let {
                // A task is adopted only while logged in and on shift, so task updates that arrive
                // while offline do not start a shift from here.
                if (isLoggedInAndOnShift()) {
                    updateActiveTask(it)
                }
            }
        }
    }

    /**
     * Picks by priority: the first checked-in task, then the first started task, then the first
     * task in list order. For example, [A assigned, B started, C checked-in] gives C. An empty
     * list gives null.
     */
    fun pickNextTask(availableTasks: List<Task>): Task? {
        if (availableTasks.isEmpty()) {
            return null
        }

        availableTasks.firstOrNull { task -> task.isCheckedIn }?.let {
            return it
        }

        availableTasks.firstOrNull { task -> task.isStarted }?.let {
            return it
        }

        return availableTasks[0]
    }

    /**
     * Both conditions are required. A user who is logged in but off shift counts as not online.
     */
    fun isLoggedInAndOnShift() = loginStateProvider.isLoggedIn() && shiftStateProvider.isOnShift()

    /**
     * Acts only when taskId matches the active task, and re-reads that task from taskProvider. A
     * done task is removed; otherwise its state is published, and it is null when the provider no
     * longer holds it.
     */
    fun onHandsFreeTransition(taskId: Long) {
        if (activeTask == null || taskId != activeTask!!.id) {
            return
        }

        // our active task is in hands free mode
        val taskInHandsFree: Task? = taskProvider.getTaskById(taskId)

        if (taskInHandsFree != null && taskInHandsFree.isDone) {
            onActiveTaskRemoved(taskInHandsFree)
        } else {
            sdkExecutors.mainThread().execute {
                activeTaskLiveData.value = TaskState(taskInHandsFree)
            }
        }
    }
}
