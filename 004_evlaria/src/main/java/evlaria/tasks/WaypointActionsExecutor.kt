/*
 * Carries out driver actions on a task's waypoints: arriving (check-in), leaving (check-out), ETA
 * and data updates, plus marking skipped waypoints and checking out whole clusters. Most actions
 * first validate task and waypoint state from the providers, stop at the first failed check, and
 * report its code through a callback or LiveData. On success they change the in-memory task,
 * notify taskChangedListener, write through asyncDBAccessor and send the change with the waypoint
 * API. Clustered tasks are updated together via clusterStatusUpdater. Check-out continues
 * asynchronously through a chain of callback objects that receive this executor, and
 * doneWaypointActionCache links leaveWayPoint to checkoutActivityTypeChosen.
 */
package evlaria.tasks

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject

import evlaria.BringgTaskStateListener
import evlaria.SDKExecutors
import evlaria.connection.NetworkResult
import evlaria.connection.http.api.WaypointApi
import evlaria.content.ResultCallback
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.controllers.InventoryItemActionsProvider
import evlaria.controllers.TaskActionsProvider
import evlaria.controllers.eta_to_home.ETAHomeSender
import evlaria.controllers.monitored_objects.DistanceMonitor
import evlaria.driver.model.result.WaypointUpdateResult
import evlaria.location.geofence.TaskGeofenceEventCallback
import evlaria.location.geofence.WayPointOrderVerifier
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.WayPointUpdatedDataFromApp
import evlaria.models.TaskActionConstants
import evlaria.models.configuration.TaskActionItem
import evlaria.models.enums.ActionRule
import evlaria.models.tasks.ClusterArea
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.ConfigProvider
import evlaria.providers.LocationProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.reporting.HandsFreeReporter
import evlaria.util.LocationUtil

/**
 * This class holds executors of waypoint actions such as: checkIn, arrive ...
 *
 */
internal class WaypointActionsExecutor(
        val configProvider: ConfigProvider,
        val shiftStateProvider: ShiftStateProvider,
        val taskProvider: TaskProvider,
        val taskChangedListener: TaskChangedListener,
        val inventoryActionsProvider: InventoryItemActionsProvider,
        val api: WaypointApi,
        val asyncDBAccessor: AsyncDBAccessor,
        val taskStateListener: BringgTaskStateListener,
        val wayPointOrderVerifier: WayPointOrderVerifier,
        val taskActionsProvider: TaskActionsProvider,
        val etaHomeSender: ETAHomeSender,
        val sdkExecutors: SDKExecutors,
        val locationProvider: LocationProvider,
        val taskGeofenceEventCallback: TaskGeofenceEventCallback,
        val handsFreeReporter: HandsFreeReporter,
        val distanceMonitor: DistanceMonitor
) : WaypointActions {
    /**
     * Tag for log lines of massCheckOut, leaveWayPoint, updateWaypoint and
     * reportGeofenceHandledTime; the error logs in arriveToWayPoint build their own tag per call.
     */
    val logTag = "WaypointActionsExecutor"

    /**
     * Per-executor helper that moves all waypoints of a cluster together; used by massCheckOut and
     * by the cluster branch of arriveToWayPoint.
     */
    val clusterStatusUpdater = ClusterStatusUpdater()
    /**
     * Holds per task and waypoint whether the activity-type choice is still needed; leaveWayPoint
     * queries it and checkoutActivityTypeChosen records into it, so both rely on this same
     * instance.
     */
    val doneWaypointActionCache = DoneWaypointActionCache()

    // marks the unhandled waypoints before the given checked-out waypoint with status 4 and returns their ids
    internal fun getMissedWayPoints(task: Task, lastCheckoutWaypointId: Long): List<Long> {
        // An id of 0 is treated as no waypoint having been checked out yet, so nothing counts as
        // missed and no status changes.
        if (lastCheckoutWaypointId == 0L) {
            return emptyList()
        }
        val missedWayPoints = ArrayList<Long>()
        // Walks waypoints in list order up to the given one; each earlier waypoint that is neither
        // done nor checked in is set to DONE and its id collected. Example: waypoints 11 (done),
        // 12 (untouched), 13 (checked in), 14, with id 14, give [12], and only 12 changes status.
        for (waypoint in task.wayPoints) {
            if (waypoint.id == lastCheckoutWaypointId) {
                return missedWayPoints
            }
            if (!waypoint.isDone && !waypoint.isCheckedIn) {
                waypoint.setStatus(Waypoint.Status.DONE)
                missedWayPoints.add(waypoint.id)
            }
        }
        // Reached only when the id is not in the task, in which case every unhandled waypoint of
        // the task has been marked and returned.
        return missedWayPoints
    }

    /**
     * Checks out every waypoint of the task's cluster through clusterStatusUpdater, then notifies
     * the listener about the given task; with no cluster area it only logs and notifies nothing.
     */
    internal fun massCheckOut(clusteredTask: Task, forceCurrentWayPointProgress: Boolean) {
        val clusterArea: ClusterArea? = clusteredTask.clusterArea
        if (clusterArea == null) {
            BringgLog.error(logTag, "failed to massCheckIn, clusterArea is null, clusteredTask=$clusteredTask")
        } else {
            clusterStatusUpdater.checkOutCluster(taskProvider, taskChangedListener, asyncDBAccessor, clusterArea, forceCurrentWayPointProgress)
            taskChangedListener.onTaskChanged(clusteredTask)
        }
    }

    /**
     * Checks run in a fixed order and the first failing one answers with its code, so a waypoint
     * that is both checked in and done reports WAYPOINT_ALREADY_CHECKED_IN. Failures are returned
     * synchronously, while success is delivered only after taskActionsProvider returns the
     * waypoint's top-level actions.
     */
    override fun arriveToWayPoint(
            taskId: Long,
            wayPointId: Long,
            type: Int,
            serverRequestExtras: JsonObject?,
            callback: ResultCallback<ArriveWaypointResult>) {

        // An active shift is required before the task is even looked up.
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error("check-in task $taskId waypoint $wayPointId", "user not on shift")
            callback.onResult(ArriveWaypointResult(TaskActionConstants.NOT_ON_SHIFT))
            return
        }

        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.error("check-in task $taskId waypoint $wayPointId", "task not found locally")
            callback.onResult(ArriveWaypointResult(TaskActionConstants.TASK_NOT_FOUND))
            return
        }

        if (!task.isAccepted) {
            BringgLog.error("check-in task $taskId waypoint $wayPointId", "task not accepted")
            callback.onResult(ArriveWaypointResult(TaskActionConstants.TASK_NOT_ACCEPTED))
            return
        }

        if (!task.isStarted) {
            BringgLog.error("check-in task $taskId waypoint $wayPointId", "task not started")
            callback.onResult(ArriveWaypointResult(TaskActionConstants.TASK_NOT_STARTED))
            return
        }

        // Except for action type 7, a started task must also carry a start timestamp; unlike the
        // other checks, this one logs nothing.
        if (type != 7 && task.startTime == 0L) {
            callback.onResult(ArriveWaypointResult(TaskActionConstants.TASK_MISSING_STARTED_TIMESTAMP))
            return
        }

        // Read once and reused for the current-waypoint, home-radius and logging decisions; the
        // geofence reporting check below reads the configuration again.
        val configuration = configProvider.configuration

        val waypoint = task.getWayPointById(wayPointId)
        if (waypoint == null) {
            BringgLog.error("check-in task $taskId waypoint $wayPointId", "waypoint not found locally")
            callback.onResult(ArriveWaypointResult(TaskActionConstants.WAYPOINT_NOT_FOUND))
            return
        }

        if (waypoint.isCheckedIn) {
            BringgLog.error("check-in task $taskId waypoint $wayPointId", "waypoint already checked-in")
            callback.onResult(ArriveWaypointResult(TaskActionConstants.WAYPOINT_ALREADY_CHECKED_IN))
            return
        }

        if (waypoint.isDone) {
            BringgLog.error("check-in task $taskId waypoint $wayPointId", "waypoint already done")
            callback.onResult(ArriveWaypointResult(TaskActionConstants.WAYPOINT_ALREADY_DONE))
            return
        }

        // With forced progress enabled, only the task's current waypoint may be checked in;
        // otherwise any pending waypoint of the task may.
        if (!task.isCurrentWayPoint(wayPointId) && configuration.forceCurrentWayPointProgress()) {
            BringgLog.error("check-in task $taskId waypoint $wayPointId", "waypoint is not current")
            callback.onResult(ArriveWaypointResult(TaskActionConstants.WAYPOINT_IS_NOT_CURRENT))
            return
        }

        // for these action types, a check-in at the first waypoint inside the merchant's home radius is rejected
        val isAutoCheckIn = when (type) {
            10, 4, 1, 6, 8 -> {
                val merchant = configuration.merchant
                if (merchant != null) {
                    // The tested location is the target waypoint's, against checkInGeofenceRadius
                    // around the merchant, while the first-waypoint test uses the task's current
                    // waypoint; without a merchant the check-in proceeds.
                    val locationHandledReason = LocationUtil.isWithinDistance(waypoint, merchant.lat, merchant.lng, configuration.checkInGeofenceRadius.toDouble())
                    val currentWayPoint = task.currentWayPoint
                    if (currentWayPoint != null
                            && locationHandledReason
                            && task.isFirst(currentWayPoint.id)) {
                        BringgLog.error("check-in task ${task.id} waypoint ${waypoint.id}", "waypoint auto-check-in inside home radius")
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
            else -> false
        }
        // Rejected before any reporting, order verification or state change happens.
        if (isAutoCheckIn) {
            callback.onResult(ArriveWaypointResult(TaskActionConstants.AUTO_CHECK_IN_IN_HOME))
            return
        }

        // Runs before the order check and the state change, so the geofence timeline is reported
        // for each check-in that passed validation.
        if (configProvider.configuration.shouldReportGeofenceHandledTimeWhenCheckInIsDoneByUser()) {
            reportGeofenceHandledTime(waypoint, type, 1)
        }

        // Called while the waypoint is not yet checked in, so the verifier sees the task as it was
        // before this arrival.
        wayPointOrderVerifier.checkOrderOfTask(taskProvider, task, waypoint)

        // Local state changes first; the listener, DB and server calls below all see the waypoint
        // as checked in, and their outcomes are not awaited or checked here.
        task.checkIn(wayPointId)
        BringgLog.info(LogTag.TASK_ARRIVE, "task checkIn taskId=${taskId}, wayPointId=$wayPointId, wayPointIdPosition=${waypoint.position}/${task.size()}, type=$type autoCheckInConfig=${configuration.shouldAutoCheckIn()}")
        taskStateListener.onWayPointCheckIn(waypoint)

        if (task.isCluster) { // we have to change all waypoints from this cluster
            val clusterArea: ClusterArea? = task.clusterArea
            if (clusterArea == null) {
                BringgLog.error(logTag, "failed to massCheckIn, clusterArea is null, clusteredTask=$task")
            } else {
                val wayPoints = clusterArea.wayPoints
                // checkInCluster returns the other tasks it changed; they and this task go out in
                // one onTasksChanged call, and the DB marks all cluster waypoints checked in with
                // the same current time.
                val updatedClusteredTasks = clusterStatusUpdater.checkInCluster(taskProvider, asyncDBAccessor, wayPoints.toList())
                asyncDBAccessor.massCheckInWaypoints(wayPoints, System.currentTimeMillis())
                taskChangedListener.onTasksChanged((updatedClusteredTasks + task))
                // action type 3 is not sent to the server
                if (type != 3) {
                    // Sends every cluster waypoint id in a single request.
                    api.massCheckIn(clusterArea.wayPointIds)
                }
            }
        } else {
            // Single-task path: notify, persist with the action type, then send to the server
            // together with the caller's extras.
            taskChangedListener.onTaskChanged(task)
            asyncDBAccessor.checkInTask(task, waypoint, type)
            if (type != 3) {
                api.checkIn(taskId, waypoint.id, type, serverRequestExtras)
            }
        }

        // The caller's success callback fires only from inside this provider callback, so its
        // timing and thread follow the provider.
        taskActionsProvider.getTopLevelActions(waypoint, task, object : ResultCallback<Collection<TaskActionItem>> {
            override fun onResult(result: Collection<TaskActionItem>) {

                // The three lists are filtered independently, so one action can appear in several
                // of them or in none.
                val actionsToPromptDriver = mutableListOf<TaskActionItem>()
                result.forEach {
                    if (it.promptDriverAfterCheckIn) {
                        actionsToPromptDriver.add(it)
                    }
                }
                val mandatoryActions = mutableListOf<TaskActionItem>()
                result.forEach {
                    if (ActionRule.MANDATORY_AFTER_CHECK_IN == it.rule) {
                        mandatoryActions.add(it)
                    }
                }
                val checkInActions = mutableListOf<TaskActionItem>()
                result.forEach {
                    if (it.rule.isCheckInRule()) {
                        checkInActions.add(it)
                    }
                }
                callback.onResult(ArriveWaypointResult(TaskActionConstants.ACTION_SUCCESS, mandatoryActions, actionsToPromptDriver, checkInActions))
            }
        })
    }

    /**
     * Early failures (shift, task, waypoint lookup) go straight to callback, while later
     * rejections and the final result go through LeaveWaypointCallback, which also receives this
     * executor, the task, the waypoint and the type.
     */
    override fun leaveWayPoint(
            taskId: Long,
            wayPointId: Long,
            type: Int,
            serverRequestExtras: JsonObject?,
            callback: ResultCallback<LeaveWaypointResult>) {

        if (!shiftStateProvider.isOnShift) {
            BringgLog.error("check-out task $taskId waypoint $wayPointId", "user not on shift")
            callback.onResult(LeaveWaypointResult(TaskActionConstants.NOT_ON_SHIFT))
            return
        }

        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.error("check-out task $taskId waypoint $wayPointId", "task not found locally")
            callback.onResult(LeaveWaypointResult(TaskActionConstants.TASK_NOT_FOUND))
            return
        }

        val waypoint = task.getWayPointById(wayPointId)
        if (waypoint == null) {
            BringgLog.error("check-out task $taskId waypoint $wayPointId", "waypoint not found locally")
            callback.onResult(LeaveWaypointResult(TaskActionConstants.WAYPOINT_NOT_FOUND))
            return
        }

        // Happens before the done, checked-in and current-waypoint checks, so the timeline is
        // reported even for a check-out that is then rejected.
        if (configProvider.configuration.shouldReportGeofenceHandledTimeWhenCheckOutIsDoneByUser()) {
            reportGeofenceHandledTime(waypoint, type, 2)
        }

        val checkoutResultCallback = LeaveWaypointCallback(this, callback, taskId, wayPointId, waypoint, task, type)
        val configuration = configProvider.configuration

        // Evaluated in this order: a waypoint that is done reports WAYPOINT_ALREADY_DONE even if
        // it is also not checked in.
        when {
            waypoint.isDone -> {
                BringgLog.error("checkout task ${waypoint.taskId} waypoint ${waypoint.id}", "done waypoint")
                checkoutResultCallback.onResult(LeaveWaypointResult(TaskActionConstants.WAYPOINT_ALREADY_DONE))
                return
            }

            !waypoint.isCheckedIn -> {
                BringgLog.error("checkout task ${waypoint.taskId} waypoint ${waypoint.id}", "not checked-in")
                checkoutResultCallback.onResult(LeaveWaypointResult(TaskActionConstants.WAYPOINT_NOT_CHECKED_IN))
                return
            }

            configuration.forceCurrentWayPointProgress() && !task.isCurrentWayPoint(waypoint.id) -> {
                BringgLog.error("checkout task ${waypoint.taskId} waypoint ${waypoint.id}", "not current waypoint")
                checkoutResultCallback.onResult(LeaveWaypointResult(TaskActionConstants.WAYPOINT_IS_NOT_CURRENT))
                return
            }
        }

        // Applies only when the option is on and the task has a last waypoint; leaving any other
        // waypoint is refused with the selection result while the cache still needs the choice,
        // which checkoutActivityTypeChosen later records for that task and waypoint.
        if (configuration.allowChooseActivityTypeForNextWaypoint && task.lastWayPoint != null) {
            val isLastWaypointInTheTask = task.lastWayPoint!!.id == waypoint.id
            val shouldShowRequestToChooseType = doneWaypointActionCache.needsToShow(task.id, waypoint.id)

            if (!isLastWaypointInTheTask && shouldShowRequestToChooseType) {
                BringgLog.info(logTag, "checkout needs to show choose activity type, taskId=${waypoint.taskId}, waypointId=${waypoint.id}")
                checkoutResultCallback.onResult(LeaveWaypointResult(TaskActionConstants.WAYPOINT_CHECKOUT_MUST_SHOW_ACTIVITY_TYPE_SELECTION))
                return
            }
        }

        // Mandatory actions still open for the waypoint are fetched asynchronously; the answer
        // passes through RemainingMandatoryActionsCallback, then CheckoutResultCallback, then
        // checkoutResultCallback, so finishing the check-out happens in those classes, not here.
        val isWayPointReadyToBeDone = CheckoutResultCallback(this, checkoutResultCallback)
        taskActionsProvider.getRemainingMandatoryWaypointActions(
                waypoint,
                task,
                RemainingMandatoryActionsCallback(this, waypoint, isWayPointReadyToBeDone)
        )
    }

    /**
     * Checks neither shift nor task progress, only that the task and waypoint exist locally.
     */
    override fun updateWaypointEta(
            taskId: Long,
            wayPointId: Long,
            etaMillis: Long,
            callback: ResultCallback<UpdateOperationResult>) {

        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.error("updateWaypointEta() task = [$taskId]", "task not found locally")
            callback.onResult(UpdateOperationResult.error(UpdateOperationResult.Error.TASK_NOT_FOUND))
            return
        }

        val waypoint = task.getWayPointById(wayPointId)
        if (waypoint == null) {
            BringgLog.error("updateWaypointEta() waypoint = [$wayPointId]", "waypoint not found locally")
            callback.onResult(UpdateOperationResult.error(UpdateOperationResult.Error.WAYPOINT_NOT_FOUND))
            return
        }

        // updates local eta, so the new value will be accessible right away
        waypoint.setEta(etaMillis)

        // Only the in-memory eta is changed, with no DB call, and it stays even if the server
        // request fails. The request runs on the network executor and the result is posted to the
        // main thread, so callback always runs there.
        sdkExecutors.network().execute {
            val updateEtaResult = NetworkResult(api.updateEta(wayPointId, etaMillis))
            // Any unsuccessful network result maps to SERVER_REQUEST_FAILED; no other detail is
            // passed on to the caller.
            val result = if (updateEtaResult.success()) {
                UpdateOperationResult.success
            } else {
                UpdateOperationResult.error(UpdateOperationResult.Error.SERVER_REQUEST_FAILED)
            }

            sdkExecutors.mainThread().execute {
                callback.onResult(result)
            }
        }
    }

    /**
     * Records the choice in doneWaypointActionCache, which leaveWayPoint reads to decide whether
     * to ask for the activity type again.
     */
    override fun checkoutActivityTypeChosen(taskId: Long, waypointId: Long) {
        doneWaypointActionCache.onActivityChosen(taskId, waypointId)
    }

    /**
     * LiveData values are set with setValue, which Android requires on the main thread, so this
     * must be called there; the result is already set when the LiveData is returned.
     */
    override fun updateWaypoint(updateData: WayPointUpdatedDataFromApp): LiveData<WaypointUpdateResult> {
        val liveData = MutableLiveData<WaypointUpdateResult>()

        val taskId = updateData.taskId
        val waypointId = updateData.wayPointId

        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.error(logTag, "can't update waypoint taskId=$taskId waypointId=$waypointId - task not found locally")
            liveData.value = WaypointUpdateResult.Error(WaypointUpdateResult.ErrorCode.TASK_NOT_FOUND)
            return liveData
        }

        val waypoint = task.getWayPointById(waypointId)
        if (waypoint == null) {
            BringgLog.error(logTag, "can't update waypoint taskId=$taskId waypointId=$waypointId - waypoint not found locally")
            liveData.value = WaypointUpdateResult.Error(WaypointUpdateResult.ErrorCode.WAYPOINT_NOT_FOUND)
            return liveData
        }

        // Applies the data to the in-memory waypoint, then persists, sends to the server and
        // notifies; Success is reported at once without waiting for the DB or the server.
        waypoint.updateWayPointByData(updateData)
        BringgLog.info(logTag, "updated waypoint, updateData=$updateData, waypoint=$waypoint")

        asyncDBAccessor.updateWaypoint(updateData)
        api.updateWayPoint(updateData)
        taskChangedListener.onTaskChanged(task)

        liveData.value = WaypointUpdateResult.Success(waypoint)

        return liveData
    }

    // only action types 0 and 2 are reported; the distance is -1 when no location is known
    fun reportGeofenceHandledTime(wayPoint: Waypoint, type: Int, actionType: Int) {
        val wayPointId = wayPoint.id
        // actionType is passed as 1 by arriveToWayPoint and 2 by leaveWayPoint; it is forwarded as
        // is to the reporter.
        if (type == 0 || type == 2) {
            BringgLog.info(logTag, "reportGeofenceHandledTimeWhenActionIsDoneByUser: wayPointId=$wayPointId type=$type actionType=$actionType")

            // Gathers the stored geofence timeline for this waypoint and the straight-line
            // distance from the last known device location to the waypoint.
            val geofenceTimeline = taskGeofenceEventCallback.getGeofenceTimeline(wayPointId)
            val location = locationProvider.lastLocation
            val distance = location?.let {
                LocationUtil.distanceBetween(it.latitude, it.longitude, wayPoint.lat, wayPoint.lng)
            } ?: -1f

        // Still inside the type check, so calls with any other type return without reporting or
        // logging.
        handsFreeReporter.reportGeofenceTimeline(geofenceTimeline, type, actionType, distance)
        }
    }
}
