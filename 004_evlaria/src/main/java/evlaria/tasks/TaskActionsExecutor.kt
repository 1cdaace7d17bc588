/*
 * Implements TaskActions. Each action first checks the shift state or the task held in memory,
 * then calls TasksApi. On success it updates the task object, the database through AsyncDBAccessor
 * and the in-memory lists through TaskMemoryUpdater. Calls that wait for the server go through
 * send, so their callbacks and LiveData values arrive on the main thread. Early refusals answer at
 * once on the caller's thread. Results reach callers as TaskActionCallback error codes,
 * ResultCallback results or LiveData values.
 */
package evlaria.tasks

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.BringgTaskStateListener
import evlaria.TaskActions
import evlaria.analytics.task_broadcast.TaskBroadcastAnalytics
import evlaria.connection.http.api.TasksApi
import evlaria.connection.http.models.WrappedResponse
import evlaria.content.ResultCallback
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.content.polling.TaskFetcher
import evlaria.content.tasks.TaskMemoryUpdater
import evlaria.controllers.TaskActionsProvider
import evlaria.controllers.monitored_objects.DistanceMonitor
import evlaria.driver.model.result.CreateGroupTaskResult
import evlaria.driver.model.result.ExtrasUpdateResult
import evlaria.driver.model.result.MassFinishTasksResult
import evlaria.driver.model.result.TaskStartResult
import evlaria.driver.model.result.UnGroupTaskResult
import evlaria.location.geofence.TaskGeofenceGenerator
import evlaria.logging.BringgLog
import evlaria.models.TaskActionConstants
import evlaria.models.tasks.Task
import evlaria.providers.ConfigProvider
import evlaria.providers.ETAHomeSenderProvider
import evlaria.providers.LocalUserProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.util.Executors
import org.json.JSONObject
import java.math.BigDecimal

/**
 * The task actions: each changes the local task, stores it and tells the server. Accept, cancel,
 * create, group and extras wait for the server's answer; start, reject and decline go through the
 * request queue.
 */
internal class TaskActionsExecutor(
    private val configProvider: ConfigProvider,
    private val shiftStateProvider: ShiftStateProvider,
    private val taskProvider: TaskProvider,
    private val localUserProvider: LocalUserProvider,
    @Suppress("unused") taskActionsProvider: TaskActionsProvider,
    private val taskMemoryUpdater: TaskMemoryUpdater,
    private val taskMemoryStorage: TaskMemoryStorage,
    private val api: TasksApi,
    private val taskFetcher: TaskFetcher,
    private val db: AsyncDBAccessor,
    private val taskStateListener: BringgTaskStateListener,
    private val taskGeofenceGenerator: TaskGeofenceGenerator,
    private val etaHomeSenderProvider: ETAHomeSenderProvider,
    private val distanceMonitor: DistanceMonitor,
    private val taskBroadcastAnalytics: TaskBroadcastAnalytics,
    private val executors: Executors
) : TaskActions {

    private val logTag = "TaskActionsExecutor"

    /** Runs the request off the main thread and hands its answer back on it. */
    private fun send(call: () -> WrappedResponse, onAnswer: (WrappedResponse) -> Unit) {
        // Only the request runs on the network executor; its answer is posted to the main thread,
        // so onAnswer may set LiveData values and call listeners.
        executors.network().execute {
            val response = call()
            executors.mainThread().execute { onAnswer(response) }
        }
    }

    override fun accept(taskId: Long, isFutureTask: Boolean, callback: TaskActionCallback) {
        if (!shiftStateProvider.isOnShift) {
            callback.onActionFailed(TaskActionConstants.NOT_ON_SHIFT)
            return
        }
        val task = taskProvider.getTaskById(taskId)
        // A future task may be absent from memory, so task stays null for it. Only the server call
        // and the fetch below then apply to it.
        if (task == null && !isFutureTask) {
            callback.onActionFailed(TaskActionConstants.TASK_NOT_FOUND)
            return
        }
        send({ api.acceptTask(taskId) }) { response ->
            if (!response.accepted()) {
                BringgLog.error(logTag, "accept taskId=$taskId refused, response=$response")
                // A refusal passes the server's own response code to the callback, not a
                // TaskActionConstants value.
                callback.onActionFailed(response.getResponseCode())
                return@send
            }
            if (task?.isBroadcast == true) taskBroadcastAnalytics.onAccepted(taskId)
            // The local task is saved and announced only when it exists and its accept returns
            // true.
            if (task != null && task.accept()) {
                db.updateTask(task)
                taskMemoryUpdater.onTaskAccepted(task)
            }
            // a future task joins the open tasks once accepted
            if (isFutureTask) {
                taskFetcher.fetchTask(taskId)
            }
            callback.onActionDone()
        }
    }

    override fun accept(taskIds: Collection<Long>) {
        // Each id is accepted as a known, non-future task with its own request. Failures are only
        // logged, including TASK_NOT_FOUND for ids not held in memory.
        taskIds.forEach { taskId ->
            accept(taskId, false, object : TaskActionCallback {
                override fun onActionDone() {}

                override fun onActionFailed(errorCode: Int) {
                    BringgLog.error(logTag, "accept taskId=$taskId failed, errorCode=$errorCode")
                }
            })
        }
    }

    override fun decline(taskIds: Collection<Long>) {
        taskIds.forEach {
            // Only broadcast tasks found in memory are counted in analytics; ids not held locally
            // are still declined.
            if (taskProvider.getTaskById(it)?.isBroadcast == true) taskBroadcastAnalytics.onDismissed(it)
            api.declineTask(it)
        }
        // All ids leave memory in one call once every decline is issued, without waiting for an
        // answer.
        taskMemoryUpdater.onTasksRemoved(taskIds)
    }

    override fun startTask(taskId: Long, type: Int, callback: ResultCallback<TaskStartResult>) {
        if (!shiftStateProvider.isOnShift) {
            callback.onResult(TaskStartResult.Error(TaskStartResult.ErrorCode.NOT_ONLINE))
            return
        }
        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            callback.onResult(TaskStartResult.Error(TaskStartResult.ErrorCode.TASK_NOT_FOUND))
            return
        }
        // task.start decides whether the start is allowed. Any result other than Success goes to
        // the callback unchanged, with nothing else altered.
        val result = task.start()
        if (result !is TaskStartResult.Success) {
            BringgLog.error(logTag, "start taskId=$taskId refused, result=$result")
            callback.onResult(result)
            return
        }
        task.setStartedTime(System.currentTimeMillis())
        val current = task.currentWayPoint
        if (current != null) {
            task.startWayPoint(current.id)
            taskGeofenceGenerator.setGeofenceForWayPoint(current)
            // The geofence is set for any current waypoint, but the distance monitor gets a
            // destination only when the coordinates are valid.
            if (current.hasValidCoordinates()) {
                distanceMonitor.addDestination(current.lat, current.lng)
            }
        }
        // Order: database, server, active task, memory, state listener, and last the callback with
        // the same Success result.
        db.startTask(task)
        api.startTask(taskId, type)
        taskMemoryStorage.setActiveTask(task)
        taskMemoryUpdater.onTaskChanged(task)
        taskStateListener.onTaskStarted(task)
        callback.onResult(result)
    }

    override fun cancelTask(taskId: Long, cancellationReason: String, customReason: String?,
                            callback: ResultCallback<TaskCancelResult>) {
        // A text reason is sent with reason id 0.
        cancel(taskId, 0L, cancellationReason, customReason, callback)
    }

    override fun cancelTask(taskId: Long, cancellationReasonId: Long, customReason: String?) {
        // The id-based form sends no text reason and only logs the outcome.
        cancel(taskId, cancellationReasonId, null, customReason) { result ->
            BringgLog.info(logTag, "cancel taskId=$taskId, reasonId=$cancellationReasonId, result=$result")
        }
    }

    private fun cancel(taskId: Long, reasonId: Long, reason: String?, customReason: String?,
                       callback: ResultCallback<TaskCancelResult>) {
        if (!shiftStateProvider.isOnShift) {
            callback.onResult(TaskCancelResult(TaskCancelResult.Error.NOT_ONLINE))
            return
        }
        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            callback.onResult(TaskCancelResult(TaskCancelResult.Error.TASK_NOT_FOUND))
            return
        }
        send({ api.cancelTask(taskId, reasonId, reason, customReason) }) { response ->
            if (!response.accepted()) {
                BringgLog.error(logTag, "cancel taskId=$taskId refused, response=$response")
                callback.onResult(TaskCancelResult(TaskCancelResult.Error.REJECTED_BY_REMOTE))
                return@send
            }
            // Read before task.cancel, so the check sees the state the task had before it was
            // cancelled.
            val wasStarted = task.isStarted || task.isCheckedIn
            task.cancel()
            db.cancelTask(taskId)
            // Only a started or checked-in task clears the distance destination and the active
            // task; startTask is where a destination is added and the active task is set.
            if (wasStarted) {
                distanceMonitor.removeDestination()
                taskStateListener.onActiveTaskCleared(taskId)
            }
            taskMemoryUpdater.onTaskRemoved(taskId)
            // The ETA home check runs after the task has left memory.
            etaHomeSenderProvider.etaHomeSender.sendETAToHomeIfNeeded()
            callback.onResult(TaskCancelResult())
        }
    }

    override fun rejectTask(taskId: Long) {
        val task = taskProvider.getTaskById(taskId)
        // A missing task, or one whose reject returns false, is only logged; no request is sent.
        if (task == null || !task.reject()) {
            BringgLog.error(logTag, "can't reject taskId=$taskId, task=$task")
            return
        }
        if (task.isBroadcast) taskBroadcastAnalytics.onRejected(taskId)
        api.rejectTask(taskId)
        taskMemoryUpdater.onTaskRemoved(taskId)
    }

    override fun reject(taskIds: Collection<Long>) {
        // Each id is rejected on its own, so one failure does not stop the rest.
        taskIds.forEach { rejectTask(it) }
    }

    override fun updatePricing(taskId: Long, paidValue: BigDecimal, leftToBePaidValue: BigDecimal,
                               deliveryCostValue: BigDecimal) {
        // The database is written before the request, and nothing here checks the server's answer.
        // Both calls receive paid, delivery cost, then left to be paid.
        db.updateTaskPricing(taskId, paidValue.toDouble(), deliveryCostValue.toDouble(), leftToBePaidValue.toDouble())
        api.updatePricing(taskId, paidValue.toDouble(), deliveryCostValue.toDouble(), leftToBePaidValue.toDouble())
    }

    override fun updateExtras(taskId: Long, extras: JSONObject): LiveData<ExtrasUpdateResult> {
        val result = MutableLiveData<ExtrasUpdateResult>()
        // Setting value directly here means the caller must be on the main thread, as LiveData
        // requires.
        if (taskProvider.getTaskById(taskId) == null) {
            result.value = ExtrasUpdateResult.Error(ExtrasUpdateResult.ErrorCode.TASK_NOT_FOUND)
            return result
        }
        send({ api.updateTaskExtras(taskId, extras) }) { response ->
            result.value = if (response.accepted()) {
                // On acceptance the task is fetched again, and Success carries the extras that
                // were sent.
                taskFetcher.fetchTask(taskId)
                ExtrasUpdateResult.Success(extras)
            } else {
                ExtrasUpdateResult.Error(ExtrasUpdateResult.ErrorCode.TASK_NOT_FOUND)
            }
        }
        return result
    }

    override fun createTaskFromScan(scan: String, callback: CreateTaskCallback) {
        // The scan becomes a request that carries only the scan code.
        createTask(CreateTaskRequest.Builder().scanCode(scan).build(), callback)
    }

    override fun createTask(request: CreateTaskRequest, callback: CreateTaskCallback) {
        val body = request.toJson()
        // user_id is added only when a current user exists.
        localUserProvider.currentUser?.let { body.addProperty("user_id", it.id) }
        send({ api.createTask(body) }) { response ->
            val task = if (response.accepted()) parseTask(response) else null
            // Failure covers both a refused answer and an accepted one without a parseable task,
            // and either reports the response's reason.
            if (task == null) {
                callback.onTaskCreationFailed(response.getReason())
            } else {
                taskMemoryUpdater.onTaskAdded(task)
                callback.onTaskCreated(task)
            }
        }
    }

    override fun createGroup(request: CreateGroupTaskRequest): LiveData<CreateGroupTaskResult> {
        val result = MutableLiveData<CreateGroupTaskResult>()
        // Only the shift is checked; the grouped task ids are not looked up here.
        if (!shiftStateProvider.isOnShift) {
            result.value = CreateGroupTaskResult.Error(CreateGroupTaskResult.ErrorCode.NOT_ONLINE)
            return result
        }
        send({ api.createGroupTask(request.toJson()) }) { response ->
            val groupTask = if (response.accepted()) parseTask(response) else null
            result.value = if (groupTask == null) {
                // The response code is mapped through ErrorCode.from, and the server's reason is
                // kept with it.
                CreateGroupTaskResult.Error(CreateGroupTaskResult.ErrorCode.from(response.getResponseCode()), response.getReason())
            } else {
                // the grouped tasks are now the group task's
                taskMemoryUpdater.onTasksRemoved(request.taskIds.orEmpty())
                taskMemoryUpdater.onTaskAdded(groupTask)
                CreateGroupTaskResult.Success(groupTask)
            }
        }
        return result
    }

    override fun unGroupTask(groupTaskId: Long): LiveData<UnGroupTaskResult> {
        val result = MutableLiveData<UnGroupTaskResult>()
        if (taskProvider.getTaskById(groupTaskId) == null) {
            result.value = UnGroupTaskResult.Error(UnGroupTaskResult.ErrorCode.TASK_NOT_FOUND)
            return result
        }
        send({ api.unGroupTask(groupTaskId) }) { response ->
            if (!response.accepted()) {
                result.value = UnGroupTaskResult.Error(UnGroupTaskResult.ErrorCode.from(response.getResponseCode()), response.getReason())
                return@send
            }
            // A reply without a "tasks" array gives an empty list, so Success may carry no tasks.
            // Even then the group task is removed from memory.
            val tasks = response.getJsonContent().optJSONArray("tasks").let { OpenTasksResult.parseTasksArray(it) }
            taskMemoryUpdater.onTaskRemoved(groupTaskId)
            taskMemoryUpdater.onTasksAdded(tasks)
            result.value = UnGroupTaskResult.Success(tasks)
        }
        return result
    }

    override fun finishStartedTasks(callback: ResultCallback<MassFinishTasksResult>) {
        if (!shiftStateProvider.isOnShift) {
            callback.onResult(MassFinishTasksResult(emptyList(), emptyList(), MassFinishTasksResult.Error.NOT_ONLINE))
            return
        }
        // The ids are taken on the caller's thread before any request, so tasks started later are
        // not included.
        val started = taskProvider.taskList.filter { it.isStarted }.map { it.id }
        executors.network().execute {
            // Requests run one after another on the network thread. With started ids [4, 7, 9] and
            // 7 refused, finished is [4, 9] and failed is [7].
            val (finished, failed) = started.partition { api.finishTask(it).accepted() }
            executors.mainThread().execute {
                // Memory changes only if something finished; the callback always receives both
                // lists.
                if (finished.isNotEmpty()) {
                    taskMemoryUpdater.onTasksRemoved(finished)
                }
                callback.onResult(MassFinishTasksResult(finished, failed))
            }
        }
    }

    private fun parseTask(response: WrappedResponse): Task? {
        // A task needs a "task" object with a positive id, so {"task":{"id":0}} gives null and the
        // caller reports failure.
        val taskJson = response.getJsonContent().optJSONObject("task") ?: return null
        val taskId = taskJson.optLong("id")
        return if (taskId > 0) Task(taskId, taskJson) else null
    }
}
