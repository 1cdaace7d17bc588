/*
 * Puts login and shift checks in front of driver task, waypoint, group, pickup and extras actions,
 * then hands each request that passes to the task, waypoint or cluster action objects. A request
 * that fails a check is answered at once, through the caller's ResultCallback or as a
 * MutableLiveData already holding the error, and nothing is forwarded. Where several checks exist
 * they run in the same order: login, then shift, then a local task or waypoint lookup. A
 * logged-out caller therefore always gets NOT_LOGGED_IN, even when also off shift. The class holds
 * no mutable state; each call reads login, shift and lookup data fresh from the injected
 * providers.
 */
package evlaria.driver.implementation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.TaskActions
import evlaria.account.LoginStateProvider
import evlaria.content.ResultCallback
import evlaria.driver.infrastructure.DriverTaskActions
import evlaria.driver.model.result.CreateGroupTaskResult
import evlaria.driver.model.result.ExtrasUpdateResult
import evlaria.driver.model.result.PickupActionResult
import evlaria.driver.model.result.TaskAcceptResult
import evlaria.driver.model.result.TaskRejectResult
import evlaria.driver.model.result.TaskStartResult
import evlaria.driver.model.result.UnGroupTaskResult
import evlaria.driver.model.result.WaypointArriveResult
import evlaria.driver.model.result.WaypointLeaveResult
import evlaria.driver.model.result.WaypointUpdateResult
import evlaria.logging.BringgLog
import evlaria.models.TaskActionConstants
import evlaria.models.WayPointUpdatedDataFromApp
import evlaria.models.tasks.Waypoint
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskAndWaypointProvider
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.CreateGroupTaskRequest
import evlaria.tasks.CreateTaskRequest
import evlaria.tasks.LeaveWaypointResult
import evlaria.tasks.TaskActionCallback
import evlaria.tasks.TaskCancelResult
import evlaria.tasks.WaypointActions
import evlaria.tasks.cluster.ClusterActions

import org.json.JSONObject

/**
 * The three provider fields are only read for checks and lookups. Each public method that forwards
 * uses exactly one of taskActions, waypointActions or clusterActions.
 */
internal class DriverSdkTaskActions(
    private val loginStateProvider: LoginStateProvider,
    private val shiftStateProvider: ShiftStateProvider,
    private val taskProvider: TaskAndWaypointProvider,
    private val taskActions: TaskActions,
    private val waypointActions: WaypointActions,
    private val clusterActions: ClusterActions
) : DriverTaskActions {

    /**
     * The local lookup supplies task.isFuture, which accept takes as an argument. An unknown id
     * therefore stops here with TASK_NOT_FOUND before any remote call, and each guard path answers
     * the callback once.
     */
    override fun acceptTask(taskId: Long, callback: ResultCallback<TaskAcceptResult>) {
        if (!loginStateProvider.isLoggedIn) {
            callback.onResult(TaskAcceptResult(TaskAcceptResult.Error.NOT_LOGGED_IN))
            return
        }

        if (!shiftStateProvider.isOnShift) {
            callback.onResult(TaskAcceptResult(TaskAcceptResult.Error.NOT_ONLINE))
            return
        }

        val task = taskProvider.getTaskById(taskId)

        if (task == null) {
            callback.onResult(TaskAcceptResult(TaskAcceptResult.Error.TASK_NOT_FOUND))
            return
        }

        taskActions.accept(taskId, task.isFuture, object : TaskActionCallback {
            override fun onActionDone() {
                callback.onResult(TaskAcceptResult())
            }

            override fun onActionFailed(errorCode: Int) {
                // error code 15 is reported when the task is not found
                val error = if (errorCode == TaskActionConstants.TASK_NOT_FOUND) {
                    TaskAcceptResult.Error.TASK_NOT_FOUND
                } else {
                    // Every other failure code collapses to this one value, so the caller cannot
                    // tell those remote failures apart.
                    TaskAcceptResult.Error.REJECTED_BY_REMOTE
                }

                callback.onResult(TaskAcceptResult(error))
            }
        })
    }

    /**
     * Only login is checked here, with no shift check and no local task lookup, so an unknown id
     * goes straight to taskActions. The logged-out case returns a LiveData that already holds the
     * error. The normal case returns an empty one that is filled later.
     */
    override fun startTask(taskId: Long): LiveData<TaskStartResult> {
        if (!loginStateProvider.isLoggedIn) {
            return MutableLiveData(TaskStartResult.Error(TaskStartResult.ErrorCode.NOT_LOGGED_IN))
        }

        val result = MutableLiveData<TaskStartResult>()

        taskActions.startTask(taskId, 0, object : ResultCallback<TaskStartResult> {
            override fun onResult(data: TaskStartResult) {
                // postValue lets this callback fire on any thread and delivers to observers on the
                // main thread. If several values are posted before delivery, only the last is
                // seen.
                result.postValue(data)
            }
        })

        // todo Do we need here is-on-shift validation?

        return result
    }

    /**
     * The waypoint id is first resolved to a task because waypointActions takes the task id as
     * well. If no task is found, the caller gets TASK_NOT_FOUND and nothing is sent.
     */
    override fun arriveToWayPoint(wayPointId: Long, callback: ResultCallback<WaypointArriveResult>) {
        if (!loginStateProvider.isLoggedIn) {
            callback.onResult(WaypointArriveResult(WaypointArriveResult.Error.NOT_LOGGED_IN))
            return
        }

        if (!shiftStateProvider.isOnShift) {
            callback.onResult(WaypointArriveResult(WaypointArriveResult.Error.NOT_ONLINE))
            return
        }

        val task = taskProvider.getTaskByWaypointId(wayPointId)

        if (task == null) {
            callback.onResult(WaypointArriveResult(WaypointArriveResult.Error.TASK_NOT_FOUND))
            return
        }

        waypointActions.arriveToWayPoint(
                task.id,
                wayPointId,
                0,
                null,
                object : ResultCallback<ArriveWaypointResult> {
                    override fun onResult(data: ArriveWaypointResult) {
                        // Success and failure both arrive here. getByErrorCode turns the raw
                        // resultCode into an Error value, and the three action lists are passed
                        // along as received.
                        callback.onResult(WaypointArriveResult(
                                WaypointArriveResult.Error.getByErrorCode(data.resultCode),
                                data.mandatoryActions,
                                data.promptActions,
                                data.allActions
                        ))
                    }
                }
        )
    }

    override fun leaveWayPoint(wayPointId: Long, callback: ResultCallback<WaypointLeaveResult>) {
        if (!loginStateProvider.isLoggedIn) {
            callback.onResult(WaypointLeaveResult(WaypointLeaveResult.Error.NOT_LOGGED_IN))
            return
        }

        if (!shiftStateProvider.isOnShift) {
            callback.onResult(WaypointLeaveResult(WaypointLeaveResult.Error.NOT_ONLINE))
            return
        }

        val task = taskProvider.getTaskByWaypointId(wayPointId)

        if (task == null) {
            callback.onResult(WaypointLeaveResult(WaypointLeaveResult.Error.TASK_NOT_FOUND))
            return
        }

        waypointActions.leaveWayPoint(
                task.id,
                wayPointId,
                0,
                null,
                object : ResultCallback<LeaveWaypointResult> {
                    override fun onResult(data: LeaveWaypointResult) {
                        // As in arriveToWayPoint, the code is mapped and the mandatory actions and
                        // next waypoint are passed along.
                        callback.onResult(WaypointLeaveResult(
                                WaypointLeaveResult.Error.getByErrorCode(data.resultCode),
                                data.mandatoryActions,
                                data.nextWaypoint
                        ))
                    }
                }
        )
    }

    /**
     * No task lookup happens here. The caller's own callback is handed to taskActions, so every
     * result after the two guards comes from there.
     */
    override fun cancelTask(taskId: Long, cancellationReason: String,
                               customReason: String?, callback: ResultCallback<TaskCancelResult>) {
        if (!loginStateProvider.isLoggedIn) {
            BringgLog.error("DriverSdkTaskActions", "cancelTask while not logged-in")
            callback.onResult(TaskCancelResult(TaskCancelResult.Error.NOT_LOGGED_IN))
            return
        }

        // When off shift this logs and answers NOT_ONLINE through the callback without forwarding.
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error("DriverSdkTaskActions", "cancelTask while not on shift")
            callback.onResult(TaskCancelResult(TaskCancelResult.Error.NOT_ONLINE))
            return
        }

        taskActions.cancelTask(taskId, cancellationReason, customReason, callback)
    }

    override fun rejectTask(taskId: Long, callback: ResultCallback<TaskRejectResult>) {
        if (!loginStateProvider.isLoggedIn) {
            BringgLog.error("DriverSdkTaskActions", "rejectTask while not logged-in")
            callback.onResult(TaskRejectResult(TaskRejectResult.Error.NOT_LOGGED_IN))
            return
        }

        // todo currently can reject a task when SDK not on shift, should we validate it?
        if (!shiftStateProvider.isOnShift) {
            BringgLog.info("DriverSdkTaskActions", "rejectTask while not on shift")
        }

        // Success is reported as soon as rejectTask returns. No outcome from rejectTask is waited
        // for or inspected.
        taskActions.rejectTask(taskId)
        callback.onResult(TaskRejectResult())
    }

    /**
     * Only login is checked here, not shift. The request wraps a CreateTaskRequest built with no
     * fields set, adds only the given ids, and the returned LiveData comes straight from
     * taskActions.
     */
    override fun createGroup(taskIds: Collection<Long>): LiveData<CreateGroupTaskResult> {
        if (!loginStateProvider.isLoggedIn) {
            BringgLog.error("DriverSdkTaskActions", "groupTask while not logged-in")
            return MutableLiveData(CreateGroupTaskResult.Error(
                    CreateGroupTaskResult.ErrorCode.NOT_LOGGED_IN))
        }

        return taskActions.createGroup(
                CreateGroupTaskRequest.Builder(CreateTaskRequest.Builder().build())
                        .taskIds(taskIds)
                        .build()
        )
    }

    /**
     * This uses the same login-only guard as createGroup, and the LiveData is the one taskActions
     * returns.
     */
    override fun unGroup(taskId: Long): LiveData<UnGroupTaskResult> {
        if (!loginStateProvider.isLoggedIn) {
            BringgLog.error("DriverSdkTaskActions", "un-group task while not logged-in")
            return MutableLiveData(UnGroupTaskResult.Error(
                    UnGroupTaskResult.ErrorCode.NOT_LOGGED_IN))
        }
        return taskActions.unGroupTask(taskId)
    }

    /**
     * After both guards the update data goes to waypointActions untouched. Nothing checks that the
     * waypoint exists locally.
     */
    override fun updateWaypoint(updateData: WayPointUpdatedDataFromApp)
            : LiveData<WaypointUpdateResult> {

        if (!loginStateProvider.isLoggedIn) {
            BringgLog.error("DriverSdkTaskActions", "updateWaypoint while not logged-in")
            return MutableLiveData(WaypointUpdateResult.Error(
                    WaypointUpdateResult.ErrorCode.NOT_LOGGED_IN))
        }

        if (!shiftStateProvider.isOnShift) {
            BringgLog.error("DriverSdkTaskActions", "updateWaypoint while not on shift")
            return MutableLiveData(
                    WaypointUpdateResult.Error(WaypointUpdateResult.ErrorCode.NOT_ONLINE)
            )
        }

        return waypointActions.updateWaypoint(updateData)
    }

    /**
     * The three pickup methods share one sequence: login, shift, then resolving every id to a
     * Waypoint. They differ only in which clusterActions method receives the set.
     */
    override fun startPickup(waypointIds: Collection<Long>): LiveData<PickupActionResult> {
        if (!loginStateProvider.isLoggedIn) {
            BringgLog.error("DriverSdkTaskActions", "startPickup while not logged-in")
            return MutableLiveData(
                    PickupActionResult.Error(PickupActionResult.ErrorCode.NOT_LOGGED_IN))
        }

        if (!shiftStateProvider.isOnShift) {
            BringgLog.error("DriverSdkTaskActions", "startPickup while not on shift")
            return MutableLiveData(
                    PickupActionResult.Error(PickupActionResult.ErrorCode.NOT_ONLINE))
        }

        val (waypoints, invalidIds) = partitionWaypoints(waypointIds)

        // This check is all or nothing. For ids [5, 7, 9] with 9 unknown, the result is
        // InvalidWaypointIds({9}), and waypoints 5 and 7 are not forwarded either.
        if (invalidIds.isNotEmpty()) {
            BringgLog.error("DriverSdkTaskActions", "startPickup found missing wp ids=$invalidIds")
            return MutableLiveData(PickupActionResult.InvalidWaypointIds(invalidIds))
        }

        // An empty id collection passes the check above and forwards an empty set.
        return clusterActions.startPickup(waypoints)
    }

    override fun arrivePickup(waypointIds: Collection<Long>): LiveData<PickupActionResult> {
        if (!loginStateProvider.isLoggedIn) {
            BringgLog.error("DriverSdkTaskActions", "arrivePickup while not logged-in")
            return MutableLiveData(
                    PickupActionResult.Error(PickupActionResult.ErrorCode.NOT_LOGGED_IN))
        }

        if (!shiftStateProvider.isOnShift) {
            BringgLog.error("DriverSdkTaskActions", "arrivePickup while not on shift")
            return MutableLiveData(
                    PickupActionResult.Error(PickupActionResult.ErrorCode.NOT_ONLINE))
        }

        val (waypoints, invalidIds) = partitionWaypoints(waypointIds)

        if (invalidIds.isNotEmpty()) {
            BringgLog.error("DriverSdkTaskActions", "arrivePickup found missing wp ids=$invalidIds")
            return MutableLiveData(PickupActionResult.InvalidWaypointIds(invalidIds))
        }

        // As in startPickup, clusterActions is reached only when every id resolved.
        return clusterActions.arrivePickup(waypoints)
    }

    override fun finishPickup(waypointIds: Collection<Long>): LiveData<PickupActionResult> {
        if (!loginStateProvider.isLoggedIn) {
            BringgLog.error("DriverSdkTaskActions", "finishPickup while not logged-in")
            return MutableLiveData(
                    PickupActionResult.Error(PickupActionResult.ErrorCode.NOT_LOGGED_IN))
        }

        if (!shiftStateProvider.isOnShift) {
            BringgLog.error("DriverSdkTaskActions", "finishPickup while not on shift")
            return MutableLiveData(
                    PickupActionResult.Error(PickupActionResult.ErrorCode.NOT_ONLINE))
        }

        val (waypoints, invalidIds) = partitionWaypoints(waypointIds)

        if (invalidIds.isNotEmpty()) {
            BringgLog.error("DriverSdkTaskActions", "finishPickup found missing wp ids=$invalidIds")
            return MutableLiveData(PickupActionResult.InvalidWaypointIds(invalidIds))
        }

        return clusterActions.finishPickup(waypoints)
    }

    /**
     * The JSONObject is forwarded as given. Nothing here checks that the task exists or inspects
     * the extras.
     */
    override fun updateExtras(taskId: Long, updateExtras: JSONObject)
            : LiveData<ExtrasUpdateResult> {

        if (!loginStateProvider.isLoggedIn) {
            BringgLog.error("DriverSdkTaskActions", "updateExtras while not logged-in")
            return MutableLiveData(
                    ExtrasUpdateResult.Error(ExtrasUpdateResult.ErrorCode.NOT_LOGGED_IN))
        }

        if (!shiftStateProvider.isOnShift) {
            BringgLog.error("DriverSdkTaskActions", "updateExtras while not on shift")
            return MutableLiveData(
                    ExtrasUpdateResult.Error(ExtrasUpdateResult.ErrorCode.NOT_ONLINE))
        }

        return taskActions.updateExtras(taskId, updateExtras)
    }

    /**
     * Each id is looked up once and sorted into found waypoints or missing ids. The LinkedHashSet
     * keeps input order and skips a waypoint equal to one already added. For [5, 7, 5, 9] with 9
     * unknown and equal lookups for 5, the result is ({wp5, wp7}, {9}).
     */
    private fun partitionWaypoints(waypointIds: Collection<Long>)
            : Pair<LinkedHashSet<Waypoint>, HashSet<Long>> {

        val waypoints = linkedSetOf<Waypoint>()
        val invalidIds = hashSetOf<Long>()

        for (id in waypointIds) {
            val waypoint = taskProvider.getWayPoint(id)

            if (waypoint != null) {
                waypoints.add(waypoint)
            } else {
                invalidIds.add(id)
            }
        }

        // Empty input yields two empty sets.
        return waypoints to invalidIds
    }
}
