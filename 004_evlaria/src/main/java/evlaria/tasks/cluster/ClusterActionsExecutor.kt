/*
 * Runs clustered pickup actions for a driver: starting, checking in and finishing a group of
 * waypoints that may belong to several tasks, and finishing a cluster task once every waypoint's
 * inventory edit has reported. Each public action first rejects the call when the user is off
 * shift, before touching any state. Start and check-in update local task state through the cluster
 * status updater and the DB accessor, notify the task-changed listener, and then send one mass
 * call with the distinct task ids. The finishing flows gather per-waypoint inventory editing
 * results into shared maps and resolve them into one ClusterActionResult only after every waypoint
 * has reported. On success, checkOutClusterTasks checks out each waypoint locally, updates
 * listeners, the distance monitor and the ETA, and sends the waypoint ids to the server.
 */
package evlaria.tasks.cluster

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.BringgTaskStateListener
import evlaria.TaskActions
import evlaria.connection.http.api.TasksApi
import evlaria.connection.http.api.WaypointApi
import evlaria.content.ResultCallback
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.content.inventory.InventoryActionsExecutor
import evlaria.controllers.eta_to_home.ETAHomeSender
import evlaria.controllers.monitored_objects.DistanceMonitor
import evlaria.driver.model.result.ClusterActionResult
import evlaria.driver.model.result.FinishInventoryEditingResult
import evlaria.driver.model.result.PickupActionResult
import evlaria.driver.model.result.TaskStartResult
import evlaria.logging.BringgLog
import evlaria.models.Cluster
import evlaria.models.Inventory
import evlaria.models.InventoryItem
import evlaria.models.configuration.InventoryActionItem
import evlaria.models.Task.Status
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.ConfigProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.tasks.ClusterStatusUpdater
import evlaria.tasks.TaskChangedListener
import evlaria.util.Executors

/**
 * Has no mutable fields of its own. Per-call state, such as the result maps of a finish flow, is
 * passed between these methods and the closures that call back into them.
 */
internal class ClusterActionsExecutor(
    private val configProvider: ConfigProvider,
    val shiftStateProvider: ShiftStateProvider,
    private val taskProvider: TaskProvider,

    private val taskActions: TaskActions,
    internal val inventoryActions: InventoryActionsExecutor,

    private val db: AsyncDBAccessor,
    private val waypointApi: WaypointApi,
    private val taskApi: TasksApi,
    private val etaHomeSender: ETAHomeSender,

    private val taskChangedListener: TaskChangedListener,
    private val taskStateListener: BringgTaskStateListener,
    private val distanceMonitor: DistanceMonitor,

    private val executors: Executors
) : ClusterActions {

    private val logTag = javaClass.simpleName

    /**
     * Created here rather than passed in. startPickup and arrivePickup use it to change the local
     * status of the clustered tasks before the DB and server calls.
     */
    private val clusterStatusUpdater = ClusterStatusUpdater()

    override fun startPickup(waypoints: Collection<Waypoint>): LiveData<PickupActionResult> {
        // When the user is off shift, the LiveData is returned already holding NOT_ONLINE, and no
        // local or server state is changed.
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(logTag, "start cluster pickup error - user not on shift")
            return MutableLiveData<PickupActionResult>(
                PickupActionResult.Error(PickupActionResult.ErrorCode.NOT_ONLINE)
            )
        }

        // Local task statuses are changed and listeners told first. After that the waypoints are
        // marked started in the DB with one shared timestamp.
        val changedTasks = clusterStatusUpdater.startCluster(taskProvider, db, waypoints)
        taskChangedListener.onTasksChanged(changedTasks)

        db.massStartWaypoints(waypoints.toTypedArray(), System.currentTimeMillis())
        // Several waypoints can share a task, so the task ids are deduplicated. For example,
        // waypoints (task 5, wp 1), (task 5, wp 2) and (task 7, wp 3) give the task ids 5 and 7,
        // in no set order.
        val taskIdsArray = waypoints.map { it.taskId }.toHashSet().toLongArray()
        taskApi.massStart(taskIdsArray)

        // Success is set at once and does not wait for the server mass-start call.
        return MutableLiveData<PickupActionResult>(PickupActionResult.Success(waypoints))
    }

    override fun arrivePickup(waypoints: Collection<Waypoint>): LiveData<PickupActionResult> {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(logTag, "arrive cluster pickup error - user not on shift")
            return MutableLiveData<PickupActionResult>(
                PickupActionResult.Error(PickupActionResult.ErrorCode.NOT_ONLINE)
            )
        }

        // Unlike startPickup, this method writes the DB check-in before it notifies listeners of
        // the updated tasks.
        val updatedTasks = clusterStatusUpdater.checkInCluster(taskProvider, db, waypoints)
        db.massCheckInWaypoints(waypoints.toTypedArray(), System.currentTimeMillis())
        taskChangedListener.onTasksChanged(updatedTasks)

        // The server receives the deduplicated task ids, built the same way as in startPickup.
        val taskIdsArray = waypoints.map { it.taskId }.toHashSet().toLongArray()
        waypointApi.massCheckIn(taskIdsArray)

        return MutableLiveData<PickupActionResult>(PickupActionResult.Success(waypoints))
    }

    override fun finishPickup(waypoints: Collection<Waypoint>): LiveData<PickupActionResult> {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(logTag, "finish cluster pickup error - user not on shift")
            return MutableLiveData<PickupActionResult>(
                PickupActionResult.Error(PickupActionResult.ErrorCode.NOT_ONLINE)
            )
        }

        // The LiveData starts empty. It is handed to the closure together with this executor and
        // the waypoints, and the work runs on the computation executor instead of the caller's
        // thread.
        val result = MutableLiveData<PickupActionResult>()
        executors.computation().execute(ClusterActionsExecutorFinishPickupClosure(this, waypoints, result))
        return result
    }

    // starts and checks out the picked up waypoints once all inventory edits succeeded
    internal fun executeFinishPickup(finishEditingResults: Map<Waypoint, FinishInventoryEditingResult>,
                                     allInventoryByWaypoint: Map<Waypoint, Collection<InventoryItem>>,
                                     waypoints: Collection<Waypoint>): PickupActionResult {
        // Only a Success result changes state here. It marks the pickup started through
        // startPickup, which checks the shift again and sends the mass start, and then checks out
        // every waypoint.
        val clusterResult = resolveFinishInventoryResults(finishEditingResults, allInventoryByWaypoint)
        if (clusterResult is ClusterActionResult.Success) {
            startPickup(waypoints)
            // Groups waypoint ids by task. For example, (task 5, id 1), (task 5, id 2) and (task
            // 7, id 3) become {5: [1, 2], 7: [3]}.
            val wpIdsByTask = HashMap<Long, List<Long>>()
            for (wp in waypoints) {
                val wpIdsList = wpIdsByTask[wp.taskId] ?: emptyList()
                wpIdsByTask[wp.taskId] = wpIdsList + wp.id
            }
            checkOutClusterTasks(wpIdsByTask)
        }
        // Results other than Success are converted as they are, with no local changes made.
        return PickupActionResult.from(clusterResult)
    }

    override fun finishClusterTask(taskId: Long,
                                   callback: ResultCallback<ClusterActionResult>) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(logTag, "finish cluster task error - user not on shift")
            callback.onResult(ClusterActionResult.Error(ClusterActionResult.ErrorCode.NOT_ONLINE))
            return
        }

        // Each of the three guards below reports a single error through the callback and returns
        // before any inventory work begins.
        val clusterTask = taskProvider.getTaskById(taskId)

        if (clusterTask == null) {
            BringgLog.error(logTag, "finish cluster task error - cluster task not found, taskId=$taskId")
            callback.onResult(ClusterActionResult.Error(ClusterActionResult.ErrorCode.TASK_NOT_FOUND))
            return
        }

        if (clusterTask.clusterArea == null) {
            BringgLog.error(logTag, "finish cluster task error - cluster task has no cluster area, task=$clusterTask")
            callback.onResult(ClusterActionResult.Error(ClusterActionResult.ErrorCode.INVALID_TASK))
            return
        }

        // get full (local) waypoints belonging to the cluster

        val originalWaypoints = LinkedHashSet<Waypoint>()
        // Cluster entries are resolved to the full local waypoints. Entries with no local copy are
        // logged and left out. The LinkedHashSet keeps the cluster order and drops equal entries.
        for (waypointInCluster in (clusterTask.clusterArea as Cluster).wayPoints) {
            val ocWaypoint = taskProvider.getWayPoint(waypointInCluster.taskId, waypointInCluster.id)
            if (ocWaypoint != null) {
                originalWaypoints.add(ocWaypoint)
            } else {
                BringgLog.error(logTag, "can't find local waypoint for wp=$waypointInCluster")
            }
        }

        // get all waypoints inventory

        val (allInventoryByWaypoint, allTasksById) = splitInventoryByWaypoint(originalWaypoints)

        // splitInventoryByWaypoint adds an entry for every waypoint it is given, even when its
        // inventory is empty. So this map is empty only when no local waypoint was found.
        if (allInventoryByWaypoint.isEmpty()) {
            BringgLog.error(logTag, "finish cluster task error - no local waypoints in cluster, task=$clusterTask")
            callback.onResult(ClusterActionResult.Error(ClusterActionResult.ErrorCode.INVALID_TASK))
            return
        }

        // complete the cluster task by completing all edit inventory screens

        val finishEditingResults = HashMap<Waypoint, FinishInventoryEditingResult>(originalWaypoints.size)
        for ((originalWaypoint, inventory) in allInventoryByWaypoint) {
            val wpTask = allTasksById[originalWaypoint.taskId]

            // A waypoint whose task was not found still gets a result, TASK_NOT_FOUND. Recording
            // it here keeps the completion count reachable.
            if (wpTask == null) {
                onInventoryEditFinished(clusterTask, originalWaypoints, originalWaypoint,
                    FinishInventoryEditingResult.Error(FinishInventoryEditingResult.ErrorCode.TASK_NOT_FOUND),
                    allInventoryByWaypoint, finishEditingResults, callback)
                continue
            }

            // Editing finishes asynchronously for each waypoint. Each closure carries the shared
            // maps and the callback so it can report back into onInventoryEditFinished.
            inventoryActions.finishInventoryEditing(originalWaypoint, inventory,
                ClusterActionsExecutorFinishClusterTaskClosure(originalWaypoint, this, allTasksById,
                    clusterTask, originalWaypoints, allInventoryByWaypoint, finishEditingResults, callback))
        }
    }

    override fun finishClusterWaypoints(taskWaypointIds: Map<Long, Collection<Long>>) {

        // start clustered tasks

        var completedCount= 0
        // Every task is started. The counter goes up on each callback, whether the start succeeded
        // or failed. Checkout runs once, when the count equals the number of tasks. An empty map
        // starts nothing and checks out nothing.
        for (taskId in taskWaypointIds.keys) {
            taskActions.startTask(taskId, 0, object : ResultCallback<TaskStartResult> {
                override fun onResult(result: TaskStartResult) {
                    completedCount++
                    if (completedCount == taskWaypointIds.size) {
                        checkOutClusterTasks(taskWaypointIds)
                    }
                }
            })
        }
    }

    /**
     * Returns the inventory of each waypoint together with a cache of the tasks by id. Each task
     * id is looked up only until it is found. A task that cannot be found is logged and left out,
     * so callers read null for it.
     */
    internal fun splitInventoryByWaypoint(originalWaypoints: Collection<Waypoint>)
            : Pair<HashMap<Waypoint, MutableList<InventoryItem>>, HashMap<Long, Task>> {

        val allInventoryByWaypoint = HashMap<Waypoint, MutableList<InventoryItem>>(originalWaypoints.size)
        val allTasksById = HashMap<Long, Task>(originalWaypoints.size)
        for (originalWaypoint in originalWaypoints) {

            // cache task

            if (allTasksById[originalWaypoint.taskId] == null) {
                val task = taskProvider.getTaskById(originalWaypoint.taskId)
                if (task != null) {
                    allTasksById[originalWaypoint.taskId] = task
                } else {
                    BringgLog.error(logTag, "task not found for clustered waypoint=$originalWaypoint")
                }
            }

            // cache waypoint inventory list

            val inventoryArrayList = originalWaypoint.flattenedInventoryList

            // If an equal waypoint key comes up again, its items are appended to the existing
            // list. Otherwise a new list is created, sized to the waypoint's flattened inventory.
            val allWpInventory = allInventoryByWaypoint[originalWaypoint] ?: ArrayList(inventoryArrayList.size)
            allWpInventory.addAll(inventoryArrayList)
            allInventoryByWaypoint[originalWaypoint] = allWpInventory
        }
        return Pair(allInventoryByWaypoint, allTasksById)
    }

    internal fun onInventoryEditFinished(clusterTask: Task, originalWaypoints: Collection<Waypoint>,
                                         originalWaypoint: Waypoint, result: FinishInventoryEditingResult,
                                         allInventoryByWaypoint: HashMap<Waypoint, MutableList<InventoryItem>>,
                                         finishEditingResults: HashMap<Waypoint, FinishInventoryEditingResult>,
                                         callback: ResultCallback<ClusterActionResult>) {

        BringgLog.info(logTag, "got cluster task edit inventory result=$result, clusterTask=$clusterTask, originalWaypoint=$originalWaypoint")

        // A second result for the same waypoint replaces the first and does not raise the map
        // size.
        finishEditingResults[originalWaypoint] = result

        // Nothing happens until every waypoint has reported. With three waypoints, the first two
        // calls only record their results.
        if (finishEditingResults.size == allInventoryByWaypoint.size) {
            val clusterResult = resolveFinishInventoryResults(finishEditingResults, allInventoryByWaypoint)
            if (clusterResult is ClusterActionResult.Success) {
                // An already started cluster task goes straight to checkout. Otherwise the task is
                // started first, and checkout follows whatever the start result was.
                if (clusterTask.isStarted) {
                    completeClusterWaypoints(originalWaypoints, callback)
                } else {

                    // only start the cluster if all checks passed

                    taskActions.startTask(clusterTask.id, 0,
                        object : ResultCallback<TaskStartResult> {
                            override fun onResult(result: TaskStartResult) {

                                // note: continue flow even if cluster start failed

                                if (result is TaskStartResult.Success) {
                                    BringgLog.info(logTag, "user clicked inventory done, cluster start result=$result")
                                } else {
                                    BringgLog.error(logTag, "error starting cluster pickup, result=$result")
                                }

                                completeClusterWaypoints(originalWaypoints, callback)
                            }
                        })
                }
            } else {
                // Results other than Success go straight to the caller, and no waypoint is checked
                // out.
                callback.onResult(clusterResult)
            }
        }
    }

    private fun resolveFinishInventoryResults(
        finishEditingResults: Map<Waypoint, FinishInventoryEditingResult>,
        allInventoryByWaypoint: Map<Waypoint, Collection<InventoryItem>>): ClusterActionResult {
        // All of these maps are keyed by waypoint id, or by task id for the completed ids. Each
        // result is sorted into exactly one of them, and results of any other type are ignored.
        val remainingItems = HashMap<Long, Collection<Inventory>>(finishEditingResults.size)
        val doneOriginalWaypointIdsByTask = HashMap<Long, List<Long>>(finishEditingResults.size)
        val remainingActionsByWaypoint = HashMap<Long, Map<Inventory, Collection<InventoryActionItem>>>(finishEditingResults.size)
        val errorsByWaypointId = HashMap<Long, FinishInventoryEditingResult>(finishEditingResults.size)
        var successCount = 0
        for ((originalWaypoint, taskFinishResult) in finishEditingResults) {
            if (taskFinishResult is FinishInventoryEditingResult.Error) {
                errorsByWaypointId[originalWaypoint.id] = taskFinishResult
                continue
            }

            if (taskFinishResult is FinishInventoryEditingResult.RemainingItems) {
                remainingItems[originalWaypoint.id] = taskFinishResult.items
                continue
            }

            if (taskFinishResult is FinishInventoryEditingResult.RequiredActions) {
                remainingActionsByWaypoint[originalWaypoint.id] = taskFinishResult.requiredActions
                continue
            }

            if (taskFinishResult is FinishInventoryEditingResult.Success) {
                successCount++

                // add waypoint id to the task

                val wpToComplete = doneOriginalWaypointIdsByTask[originalWaypoint.taskId]
                    ?: emptyList()
                doneOriginalWaypointIdsByTask[originalWaypoint.taskId] = wpToComplete + originalWaypoint.id
            }
        }

        return when {
            // Success requires every waypoint in the inventory map to have succeeded. A single
            // error, remaining item or required action rules it out.
            successCount == allInventoryByWaypoint.size -> {

                // success - all waypoints completed

                BringgLog.info(logTag, "cluster task edit inventory success, all waypoints completed=$doneOriginalWaypointIdsByTask")

                ClusterActionResult.Success(allInventoryByWaypoint.keys)
            }

            // When the configuration requires the whole cluster to finish together, any remaining
            // item fails the whole cluster. The items of all waypoints are flattened into one
            // list.
            remainingItems.isNotEmpty() && configProvider.configuration.isMandatoryClusterFinish -> {

                // some (or all) waypoints are pending - but the configuration specifies that
                // all clustered waypoints should complete together

                BringgLog.error(logTag, "cluster task edit inventory failed, configuration " +
                        "doesn't allow partial cluster finish, remainingItems=$remainingItems")

                ClusterActionResult.RemainingItems(remainingItems.values.flatten())
            }

            else -> {

                // collect waypoints whose inventory was only partially edited

                val waypointsWithRemainingItems = HashMap<Long, Collection<Inventory>>()
                for ((originalWp, wpItems) in allInventoryByWaypoint) {
                    val wpRemainingItems = remainingItems[originalWp.id]
                    // A waypoint counts as partially edited when its number of remaining items
                    // differs from its total number of items. With 4 items and 1 remaining, the
                    // log shows 3/4 collected. With 4 of 4 remaining, the waypoint is not counted
                    // here.
                    if (wpRemainingItems != null && wpRemainingItems.size != wpItems.size) {
                        BringgLog.error(logTag, "cluster task edit inventory failed, waypoint inventory " +
                                "was partially edited, collected ${wpItems.size - wpRemainingItems.size}/${wpItems.size} " +
                                "items (${wpRemainingItems.size} items left), remainingItems=$wpRemainingItems")

                        waypointsWithRemainingItems[originalWp.id] = wpRemainingItems
                    }
                }

                when {
                    // The branches are checked in priority order: partially edited waypoints, then
                    // completed waypoints, then required actions, then remaining items, and errors
                    // last.
                    waypointsWithRemainingItems.isNotEmpty() -> {

                        // some waypoints items were partially edited

                        ClusterActionResult.RemainingWaypointItems(waypointsWithRemainingItems)
                    }

                    doneOriginalWaypointIdsByTask.isNotEmpty() -> {

                        // some of the waypoints were done

                        BringgLog.error(logTag, "cluster task edit inventory failed, no waypoint " +
                                "was completed, remainingItems=$remainingItems")

                        // Returns the waypoint ids that did succeed, grouped by task, so the
                        // caller can tell which parts of the cluster finished.
                        ClusterActionResult.DoneClusterWaypoints(doneOriginalWaypointIdsByTask)
                    }

                    remainingActionsByWaypoint.isNotEmpty() -> {
                        BringgLog.error(logTag, "cluster task edit inventory failed, remaining actions left, remainingActions=$remainingActionsByWaypoint")

                        ClusterActionResult.RequiredActions(remainingActionsByWaypoint)
                    }

                    remainingItems.isNotEmpty() -> {

                        // no waypoints done and no actions to take, but there are remaining items
                        BringgLog.error(logTag, "cluster task edit inventory failed, remaining items left, remainingItems=$remainingItems")

                        ClusterActionResult.RemainingWaypointItems(remainingItems)
                    }

                    else -> {

                        // error flow
                        BringgLog.error(logTag, "cluster task edit inventory failed, errors found, errors=$errorsByWaypointId")

                        // Reached only when nothing was partial, completed, pending or left to act
                        // on, which means every recorded result was an error.
                        ClusterActionResult.Error(ClusterActionResult.ErrorCode.INVALID_TASK)
                    }
                }
            }
        }
    }

    private fun completeClusterWaypoints(waypoints: Collection<Waypoint>,
                                         callback: ResultCallback<ClusterActionResult>) {
        // Uses the same grouping by task as executeFinishPickup.
        val wpIdsByTask = HashMap<Long, List<Long>>()
        for (wp in waypoints) {
            val wpIdsList = wpIdsByTask[wp.taskId] ?: emptyList()
            wpIdsByTask[wp.taskId] = wpIdsList + wp.id
        }

        checkOutClusterTasks(wpIdsByTask)
        // Success reports every waypoint passed in, even those skipped inside
        // checkOutClusterTasks.
        callback.onResult(ClusterActionResult.Success(waypoints))
    }

    private fun checkOutClusterTasks(taskWaypointIds: Map<Long, Collection<Long>>) {
        // The ids to send are taken from the input before the loop runs. So the server call also
        // includes ids that the loop skips because their task or waypoint is missing.
        val wpIdToSend = taskWaypointIds.values.flatten().toHashSet()
        val log = StringBuilder()
        val changedTasks = HashSet<Task>()
        for ((taskId, waypointIds) in taskWaypointIds) {
            val clusterTask = taskProvider.getTaskById(taskId)
            if (clusterTask == null) {
                BringgLog.error(logTag, "finish cluster pickup error - clustered task not found, taskId=$taskId")
                continue
            }

            // Tasks that are missing or not available are logged and skipped, and none of their
            // waypoints are checked out.
            if (!clusterTask.isAvailable) {
                BringgLog.error(logTag, "finish cluster pickup error - clustered task state error, task=$clusterTask")
                continue
            }

            for (wpId in waypointIds) {
                val clusterWaypoint = clusterTask.getWayPointById(wpId)

                if (clusterWaypoint == null) {
                    BringgLog.error(logTag, "finish cluster pickup error - waypointId $wpId not found, clustered task=$clusterTask")

                    // report the illegal state as a non-fatal
                    val stateException = NullPointerException("pickup waypoint not found")
                    // A requested waypoint that is missing from its task is logged, reported as a
                    // non-fatal error, and skipped.
                    BringgLog.nonFatal(logTag, "pickup mismatch waypoint $wpId" + "not found for task $taskId", stateException)
                    continue
                }

                val checkedOutWaypointId = clusterWaypoint.id
                // checkout returns the next waypoint of the task, or null when this waypoint was
                // the last one.
                val nextTask = clusterTask.checkout(checkedOutWaypointId, false)
                db.completeWayPoint(taskId, checkedOutWaypointId)
                changedTasks.add(clusterTask)

                // The current destination is always removed. It is replaced below only when a next
                // waypoint exists and has valid coordinates.
                distanceMonitor.removeDestination()

                // mark cluster as done if no other waypoint left
                if (nextTask == null) {
                    // For a finished task, the active task is cleared before the task is completed
                    // in the DB and then reported as removed.
                    taskStateListener.onActiveTaskCleared(taskId)
                    BringgLog.info(logTag, "pickup task checkOut completed the task, taskId=$taskId, wayPointId=$checkedOutWaypointId, wayPointIdPosition=${clusterWaypoint.position}/${clusterTask.size()}}")
                    db.completeTask(clusterTask, clusterWaypoint, 0)
                    taskStateListener.onTaskRemoved(taskId)
                } else {
                    // update task status
                    clusterTask.status = Status.STATUS_ACCEPTED
                    db.updateTask(clusterTask)
                    taskStateListener.onTaskCheckOutAndNotDone(clusterTask, checkedOutWaypointId, nextTask.id)

                    // update destination monitor for next waypoint coordinates
                    if (nextTask.hasValidCoordinates()) {
                        distanceMonitor.addDestination(nextTask.lat, nextTask.lng)
                    }
                }
                log.append("[taskId=").append(taskId).append(", ")
                    .append("wpId=").append(checkedOutWaypointId).append(", ")
                    .append("updatedTaskStatus=")
                    .append(clusterTask.status).append("] ")
            }
        }

        // Runs once after all checkouts, not once per waypoint.
        etaHomeSender.sendETAToHomeIfNeeded()

        // Listeners get one notification with the set of changed tasks, even when that set is
        // empty.
        taskChangedListener.onTasksChanged(changedTasks)
        if (wpIdToSend.isNotEmpty()) {
            // The server call is skipped only when the input contained no waypoint ids at all.
            waypointApi.finishPickup(wpIdToSend, null)
        }
        BringgLog.info(logTag, "finish cluster pickup, waypoints: $log")
    }
}
