/*
 * Applies realtime task events to locally held tasks: new notes, new, broadcast and grab tasks,
 * task updates, single and mass removals, and refresh requests. Each JSON payload is checked
 * against the local copy from taskProvider and the current user. It is then turned into a Task and
 * announced through taskEventsCallback, removed through taskMemoryStorage, or handed to the task
 * fetcher for a server copy. Updates pass through updateTaskIfItWasChanged, which compares status
 * and active waypoint with the local task and lets the task's own merge report back through a
 * listener that drives inventory, waypoint and start or arrive actions. Note fetches run on the
 * network executor and extras writes on the disk executor, while pendingNoteIds is the only state
 * the class keeps and is guarded by synchronizing on itself.
 */
package evlaria.connection.realtime.api

import evlaria.connection.http.api.ApiManager
import evlaria.content.ResultCallback
import evlaria.content.inventory.InventoryUpdateExecutor
import evlaria.customer.FetchTaskCallback
import evlaria.driver.model.result.MassTaskRemoveResult
import evlaria.driver.model.result.NoteResult
import evlaria.driver.model.result.TaskRemoveResult
import evlaria.driver.model.result.TaskStartResult
import evlaria.location.geofence.TaskGeofenceGenerator
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.CancellationReason
import evlaria.models.InventoryItem
import evlaria.models.NoteData
import evlaria.models.Scan
import evlaria.models.configuration.Configuration
import evlaria.models.tasks.Task
import evlaria.models.tasks.UpdateTaskListener
import evlaria.models.tasks.Waypoint
import evlaria.notifications.RemoteTaskEventsCallback
import evlaria.providers.ConfigProvider
import evlaria.providers.GeofenceRegistrationProvider
import evlaria.providers.LocalUserProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskFetcherProvider
import evlaria.providers.TaskProvider
import evlaria.storage.content.SdkDbStorage
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.TaskMemoryStorage
import evlaria.util.Executors
import evlaria.util.annotations.Mockable

import java.util.Locale

import org.json.JSONObject

@Mockable
open class TaskEventHandler(
    val configProvider: ConfigProvider,
    val taskProvider: TaskProvider,
    val shiftStateProvider: ShiftStateProvider,
    val taskMemoryStorage: TaskMemoryStorage,
    val sdkDbStorage: SdkDbStorage,
    val taskEventsCallback: RemoteTaskEventsCallback,
    val localUserProvider: LocalUserProvider,
    val taskFetcherProvider: TaskFetcherProvider,
    val taskGeofenceGenerator: TaskGeofenceGenerator,
    val geofenceRegistrationProvider: GeofenceRegistrationProvider,
    val apiManager: ApiManager,
    val executors: Executors,
    val taskEventHandlerProviders: TaskEventHandlerProviders,
    val inventoryUpdateExecutor: InventoryUpdateExecutor
) : RemoteTaskEventHandler {
    /**
     * Ids of notes whose fetch is queued or running, or has produced a note; a successful fetch
     * leaves its id here, so later events for that id are dropped. It is touched from the calling
     * thread and from network threads, so every access locks the set.
     */
    private val pendingNoteIds = HashSet<Long>()

    /**
     * Passes taskId straight to the fetcher with no validation, so zero or negative ids are not
     * filtered here as they are in onNewNote.
     */
    override fun onRefreshTaskRequest(taskId: Long) {
        taskFetcherProvider.getTaskFetcher().fetchTask(taskId)
    }

    /**
     * Filters in this order: non-positive task id, no current user or a self-authored note,
     * unknown task, note already held, note already being fetched. Only when both waypoint and
     * note ids are positive is the single note fetched; otherwise the whole task is fetched again.
     */
    override fun onNewNote(taskId: Long, wayPointId: Long, noteId: Long, authorUserId: Long) {
        if (taskId <= 0) {
            val msg = "ignored new note event - invalid data, taskId=$taskId, waypointId=$wayPointId, noteId=$noteId, authorId=$authorUserId"
            BringgLog.error(TAG, msg)
            return
        }

        val currentUser = localUserProvider.getCurrentUser()
        // A missing current user drops the event the same way a note authored by the local user
        // does.
        if (currentUser == null || currentUser.id == authorUserId) {
            val msg = "ignored new note event - note created by local user, taskId=$taskId, waypointId=$wayPointId, noteId=$noteId, authorId=$authorUserId"
            BringgLog.warn(TAG, msg)
            return
        }

        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            val msg = "ignored new note event - task doesn't exist locally, taskId=$taskId, waypointId=$wayPointId, noteId=$noteId, authorId=$authorUserId"
            BringgLog.error(TAG, msg)
            return
        }

        // Example: wayPointId=0 and noteId=55 fail this check, so the else branch refetches task
        // taskId instead of note 55.
        if (wayPointId > 0 && noteId > 0) {
            if (task.hasNote(noteId)) {
                val msg = "ignored new note event - note already exist locally, taskId=$taskId, waypointId=$wayPointId, noteId=$noteId, authorId=$authorUserId"
                BringgLog.warn(TAG, msg)
                return
            }

            // add() returns false when the id is already pending, which collapses duplicate events
            // for one note into a single network fetch. An id is removed again when its fetch
            // returns no note or throws, so a later event can fetch it again.
            if (!synchronized(pendingNoteIds) { pendingNoteIds.add(noteId) }) {
                val msg = "ignored new note event - note already being fetched, taskId=$taskId, waypointId=$wayPointId, noteId=$noteId, authorId=$authorUserId"
                BringgLog.warn(TAG, msg)
                return
            }

            // The fetch is queued on the network executor, so onNewNote returns before the note is
            // saved or reported, and the task looked up above is the instance later passed to
            // onNewTaskNote.
            executors.network().execute {
                // Stays false on a null response or if getNote throws, and the finally block then
                // releases the id; once set, an exception from NoteData or saveNote no longer
                // releases it.
                var fetched = false
                try {
                    val jsonNote = apiManager.getNote(taskId, noteId)
                    if (jsonNote != null) {
                        fetched = true
                        val note = NoteData(jsonNote, currentUserId())
                        // The save result is only logged, and onNewTaskNote below runs without
                        // waiting for it.
                        taskEventHandlerProviders.noteActions().saveNote(note, taskId, object : ResultCallback<NoteResult> {
                            override fun onResult(result: NoteResult) {
                                BringgLog.info(TAG, "save note from server result=$result, note=$note")
                            }
                        })
                        taskEventsCallback.onNewTaskNote(task, note)
                    } else {
                        val msg = "parseNoteDataResponse: jsonNote is null. taskId: $taskId waypoint: $wayPointId noteId: $noteId"
                        BringgLog.error(TAG, msg)
                    }
                } finally {
                    if (!fetched) {
                        synchronized(pendingNoteIds) { pendingNoteIds.remove(noteId) }
                    }
                }
            }
        } else {
            val msg = "invalid new note event data, fetching task from server - taskId=$taskId, waypointId=$wayPointId, noteId=$noteId, authorId=$authorUserId"
            BringgLog.warn(TAG, msg)
            taskFetcherProvider.getTaskFetcher().fetchTask(taskId)
        }
    }

    /**
     * Broadcast tasks are stored with is_broadcast=true, while grab tasks and assigned tasks take
     * the same path with false.
     */
    override fun onNewBroadcastedTask(task: JSONObject) {
        addTaskFromPayload(task, true)
    }

    override fun onNewTaskToGrab(task: JSONObject) {
        addTaskFromPayload(task, false)
    }

    /**
     * A missing user_id reads as 0 and a missing local user gives -1, so either case fails this
     * match and the payload is dropped.
     */
    override fun onNewTask(task: JSONObject) {
        if (task.optLong("user_id") != currentUserId()) {
            return
        }

        addTaskFromPayload(task, false)
    }

    /**
     * Checks run in a fixed order: missing id, removal statuses, reassignment, grouping, then the
     * field merge. The extras write is queued before these checks, so it also happens for updates
     * that go on to remove the task.
     */
    override fun onTaskUpdated(updatedTask: JSONObject) {
        val taskId = updatedTask.optLong("id")
        if (taskId == 0L) {
            BringgLog.debug(TAG, "task update ignored - update doesn't contain id, updatedTask=$updatedTask")
            return
        }

        executors.disk().execute { sdkDbStorage.updateExtras(taskId, updatedTask) }

        // A missing status defaults to -1, which skips this removal and is treated by
        // updateTaskIfItWasChanged as no status change.
        val status = updatedTask.optInt("status", -1)
        if (status == 7 || status == 4) {
            BringgLog.info(TAG, "task update - task status=$status, removing taskId=$taskId")
            removeTaskById(taskId)
            return
        }

        val currentUserId = currentUserId()
        val assignedUserId = updatedTask.optLong("user_id", 0L)
        // A missing user_id reads as 0 and keeps the task, while one naming any other user removes
        // it; with no local user, currentUserId is -1, so any nonzero user_id removes the task.
        if (assignedUserId != 0L && currentUserId != assignedUserId) {
            BringgLog.info(TAG, "task update - task status=$status, removing taskId=$taskId")
            removeTaskById(taskId)
            return
        }

        // This branch only notifies onTaskRemoved and leaves taskMemoryStorage untouched, whereas
        // the removal branches above go through removeTask.
        if (!Task.isGroupLeaderIdEmpty(updatedTask)) {
            BringgLog.info(TAG, "task update - task became part of a group, removing taskId=$taskId")
            taskEventsCallback.onTaskRemoved(taskId)
            return
        }

        updateTaskIfItWasChanged(updatedTask, taskId, status)
    }

    /**
     * Every path calls callback once: TASK_NOT_FOUND for a non-positive id or a task not held
     * locally, otherwise a result carrying taskId after the removal has run synchronously.
     */
    override fun onTaskRemovedEvent(taskId: Long, cancellationReason: CancellationReason?, callback: ResultCallback<TaskRemoveResult>) {
        if (taskId <= 0) {
            BringgLog.error(TAG, "invalid task id for remove task from event, taskId=$taskId")
            callback.onResult(TaskRemoveResult(TaskRemoveResult.Error.TASK_NOT_FOUND))
            return
        }

        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.info(TAG, "task remove - task no longer exists in memory: taskId=$taskId")
            callback.onResult(TaskRemoveResult(TaskRemoveResult.Error.TASK_NOT_FOUND))
            return
        }

        removeTask(task, cancellationReason)
        callback.onResult(TaskRemoveResult(taskId))
    }

    /**
     * Non-positive ids are dropped without a log, and ids with no local task are only logged.
     * Example: ids [5, 0, 9, 5] with only task 5 held locally yield a result of {5}, and the
     * callback fires once even when nothing is removed.
     */
    override fun onTaskRemovedEvent(
        taskIds: LongArray,
        cancellationReason: CancellationReason?,
        callback: ResultCallback<MassTaskRemoveResult>
    ) {
        val taskIdsToRemove = taskIds
                .filter { it > 0 }

        // All tasks are looked up before any is removed, so an earlier removal cannot change the
        // later lookups.
        val tasksToRemove = LinkedHashSet<Task>()
        for (taskId in taskIdsToRemove) {
            val task = taskProvider.getTaskById(taskId)
            if (task == null) {
                BringgLog.info(TAG, "mass remove task not found locally, taskId=$taskId")
                continue
            }
            tasksToRemove.add(task)
        }

        val result = LinkedHashSet<Long>()
        for (task in tasksToRemove) {
            result.add(task.id)
            removeTask(task, cancellationReason)
        }

        callback.onResult(MassTaskRemoveResult(result))
    }

    /**
     * Cancels in memory storage first, passing externalId and the reason, and only then notifies
     * listeners; every removal path here except the group-leader branch ends in this method.
     */
    private fun removeTask(taskToRemove: Task, cancellationReason: CancellationReason?) {
        BringgLog.info(TAG, "task remove event, cancellationReason=$cancellationReason, local task to remove=$taskToRemove")

        val id = taskToRemove.id
        taskMemoryStorage.cancelTaskById(id, taskToRemove.externalId, cancellationReason)
        taskEventsCallback.onTaskRemoved(id)
    }

    /**
     * Returns -1 when no user is set, so comparisons against payload user ids fail unless the
     * payload itself holds -1.
     */
    private fun currentUserId(): Long = localUserProvider.getCurrentUser()?.id ?: -1

    private fun removeTaskById(taskId: Long) {
        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.info(TAG, "task remove - task no longer exists in memory: taskId=$taskId")
            return
        }

        removeTask(task, null)
    }

    /**
     * Future-waypoint geofences are considered only in route mode, for accepted tasks, while on
     * shift; when the generator refuses more, addFutureGeofences(false) is called instead.
     * onTaskAdded is raised in every case, after any geofence registration.
     */
    private fun addTask(task: Task) {
        BringgLog.info(TAG, "onTaskAdded() called with: task_id = [${task.id}]")
        val configuration: Configuration = configProvider.getConfiguration()
        val isRouteMode = configuration.isRouteMode
        val shouldGenerateFutureGeofences = isRouteMode && task.isAccepted && shiftStateProvider.isOnShift
        if (shouldGenerateFutureGeofences) {
            if (taskGeofenceGenerator.allowMoreFutureGeofences()) {
                val geofences = taskGeofenceGenerator.getGeofenceForFutureWayPoints(task)
                geofenceRegistrationProvider.addGeofences(geofences)
            } else {
                taskEventHandlerProviders.addFutureGeofences(false)
            }
        }

        taskEventsCallback.onTaskAdded(task)
    }

    /**
     * A missing id or customer_id reads as 0 and a missing status as -1, and any of these rejects
     * the payload; status 4 is rejected first with its own log.
     */
    private fun addTaskFromPayload(payload: JSONObject, isBroadcasted: Boolean) {
        val taskId = payload.optLong("id", 0L)
        val customerId = payload.optLong("customer_id")
        val status = payload.optInt("status", -1)

        if (status == 4) {
            BringgLog.warn(TAG, "got socket event for add task with status done. taskPayload=$payload")
            return
        }

        if (customerId == 0L || status == -1 || taskId == 0L) {
            BringgLog.warn(TAG, "got socket event for add task with invalid task. taskPayload=$payload")
            return
        }

        val existingTask = taskProvider.getTaskById(taskId)
        // A task held locally is replaced only when it is free or canceled. Only a task with no
        // local copy is marked new. Example: a canceled local task 12 is rebuilt as Task(12,
        // payload) with isNew left unset.
        if (existingTask == null || existingTask.isFree || existingTask.isCanceled) {
            // put changes the caller's JSONObject, so is_broadcast stays on the payload after this
            // call.
            payload.put("is_broadcast", isBroadcasted)
            val task = Task(taskId, payload)
            if (existingTask == null) {
                task.setIsNew(true)
            }

            addTask(task)
        } else {
            BringgLog.warn(TAG, "got socket event for add task, task already exist locally " +
                "\nincomingTask=$payload" +
                "\nexistingTask=$existingTask")
            return
        }
    }

    /**
     * Picks one of five outcomes: ignore a missing or rejected task, react to a status change,
     * refetch a task with no waypoints, ignore a task with all waypoints done, or merge the
     * payload into the local task.
     */
    fun updateTaskIfItWasChanged(updatedTask: JSONObject, taskId: Long, updatedStatus: Int) {
        val localTask = taskProvider.getTaskById(taskId)
        val updatedActiveWpId = updatedTask.optLong("active_way_point_id", 0)
        // Statuses 6, 1 and -1 never count as a change, even when they differ from the local one.
        // Example: local 2 and update 5 count as changed; local 2 and update 6 fall through to the
        // later branches.
        val taskStatusChanged = localTask != null
            && updatedStatus != 6
            && updatedStatus != 1
            && updatedStatus != -1
            && updatedStatus != localTask.status

        if (localTask == null || localTask.isRejected) {
            BringgLog.warn(TAG, "update task: no longer exist. id: $taskId")
        } else if (taskStatusChanged) {
            val msg = "update task: task status changed, updated task json=$updatedTask, local task=$localTask"
            BringgLog.nonFatal(TAG, msg, Throwable(msg))

            // A changed status of 4, 7 or 8 removes the task locally; any other changed status
            // fetches the task again instead of merging the payload.
            if (updatedStatus == 4 || updatedStatus == 7 || updatedStatus == 8) {
                removeTaskById(taskId)
            } else {
                taskFetcherProvider.getTaskFetcher().fetchTask(taskId)
            }
        } else if (localTask.wayPoints.isEmpty()) {

            // The local task has no way points, fetch it from the server.

            taskFetcherProvider.getTaskFetcher().fetchTask(taskId, object : FetchTaskCallback {
                // The fetched task goes through addTask, so geofences may be registered and
                // onTaskAdded is raised rather than onTaskUpdated.
                override fun onFetchTaskSuccess(task: Task) {
                    addTask(task)
                }

                override fun onFetchTaskFailure(errorCode: Int) {
                    BringgLog.error(TAG, "update task: failed to fetch task, id=$taskId")
                }
            })
        } else if (localTask.areAllWayPointsDone()) {
            BringgLog.error(TAG, "update task: all waypoints are done, taskId=$taskId")
        } else {
            // When the payload's active waypoint matches no local waypoint, the update is never
            // ignored. Example: with a local current waypoint of 30, an update naming done
            // waypoint 20 is ignored, while one naming 40 is merged.
            val updatedActiveWp = localTask.getWayPointById(updatedActiveWpId)

            //if the local active wp is after the updated wp and it's done then we can discard the task update.
            val shouldIgnoreTaskUpdate = updatedActiveWp != null &&
                updatedActiveWp.id < localTask.currentWayPointId &&
                updatedActiveWp.isDone

            if (shouldIgnoreTaskUpdate) {
                // The local active WP is after the updated WP, so the event is ignored.
                // Only the updated runId is taken over.

                val msg = String.format(
                    Locale.US,
                    "updateTaskIfItWasChanged(): ignoring task update event. " +
                        "event will revert task %d from active wp %d " +
                        "back to %d",
                    taskId,
                    localTask.currentWayPointId,
                    updatedActiveWpId
                )
                BringgLog.error(TAG, "update task: message:$msg")
                BringgLog.nonFatal(Throwable(msg))

                // A missing run_id reads as 0 and will overwrite a nonzero local runId.
                val updatedRunId = updatedTask.optLong("run_id", 0)
                if (updatedRunId != localTask.runId) {
                    localTask.runId = updatedRunId
                    taskEventsCallback.onTaskUpdated(localTask)
                }
            } else {
                // Status and current waypoint are captured before the merge so the listener can
                // tell whether the merge moved them.
                val localStatus = localTask.status
                val localCurrentWayPoint = localTask.currentWayPoint
                // The flag is read from configuration on every update and passed into the task's
                // own merge.
                val isBreakBulkEnabled = configProvider.getConfiguration().featureFlags.copyRejectedInventoryOnTaskUpdate()

                localTask.updateTaskIfItWasChanged(updatedTask, updatedStatus, isBreakBulkEnabled,
                    object : UpdateTaskListener {
                        override fun onTaskChanged(
                            hasChanged: Boolean,
                            waypointUpdates: List<Waypoint>,
                            inventoryItemChanges: Map<InventoryItem, InventoryItem>?,
                            scansToAdd: Map<InventoryItem, Scan>?
                        ) {

                            // A shift in status or current waypoint during the merge is reported
                            // as a non-fatal even when hasChanged is false.
                            if (localTask.status != localStatus || localTask.currentWayPointId != localCurrentWayPoint?.id) {
                                val msg = "update task: task status changed, localStatus=$localStatus, localCurrentWp=$localCurrentWayPoint" +
                                    " updated task json=$updatedTask, local task=$localTask"
                                BringgLog.nonFatal(TAG, msg, Throwable(msg))
                            }

                            if (hasChanged) {
                                BringgLog.info(TAG, "onTaskChanged(): status: $updatedStatus, task_id:$taskId, changedItems=$inventoryItemChanges")

                                // Inventory changes are applied in one batch together with any
                                // scans, and a null scansToAdd is passed on as it is.
                                if (inventoryItemChanges != null) {
                                    inventoryUpdateExecutor.batchUpdate(localTask, inventoryItemChanges, scansToAdd)
                                }

                                // Each changed waypoint gets its own onWaypointUpdate call, and
                                // onTaskUpdated is then not raised.
                                if (waypointUpdates.isNotEmpty()) {
                                    for (updatedWaypoint in waypointUpdates) {
                                        BringgLog.info(TAG, "waypoint changed from realtime event, updated waypoint=$updatedWaypoint")
                                        taskEventsCallback.onWaypointUpdate(localTask, updatedWaypoint)
                                    }
                                } else { // full update only when there is no waypoint update
                                    taskEventsCallback.onTaskUpdated(localTask)
                                }
                            }
                        }

                        // New statuses 2 and 3 run the local start and arrive actions, passing the
                        // value 3, instead of setting the status directly, and their results are
                        // only logged. Any other value is set on the task and announced with
                        // onTaskUpdated.
                        override fun onTaskStatusChanged(newStatus: Int) {
                            when (newStatus) {
                                2 -> {
                                    BringgLog.info(LogTag.TASK_START, "task was remotely started from task update event")
                                    taskEventHandlerProviders.getTaskActions().startTask(localTask.id, 3, object : ResultCallback<TaskStartResult> {
                                        override fun onResult(result: TaskStartResult) {
                                            BringgLog.info(LogTag.TASK_START, "task was remotely started from task update event, local start result=$result")
                                        }
                                    })
                                }

                                3 -> {
                                    BringgLog.info(LogTag.TASK_ARRIVE, "task was remotely checked-in from task update event")
                                    // Arrival targets updatedActiveWpId from the payload, which is
                                    // 0 when the payload lacks active_way_point_id.
                                    taskEventHandlerProviders.getWayPointActions().arriveToWayPoint(
                                        localTask.id, updatedActiveWpId, 3, null, object : ResultCallback<ArriveWaypointResult> {
                                        override fun onResult(result: ArriveWaypointResult) {
                                            BringgLog.info(LogTag.TASK_ARRIVE, "task was remotely checked-in from task update event, local check-in result=$result")
                                        }
                                    })
                                }

                                else -> {
                                    BringgLog.warn(TAG, "got task was status update event, new status=$newStatus")
                                    localTask.setStatus(newStatus)
                                    taskEventsCallback.onTaskUpdated(localTask)
                                }
                            }
                        }
                    })
            }
        }
    }

    companion object {
        /**
         * Tags most log calls in this class; the start and arrive logs use LogTag values instead.
         */
        const val TAG = "TaskEventHandler"
    }
}
