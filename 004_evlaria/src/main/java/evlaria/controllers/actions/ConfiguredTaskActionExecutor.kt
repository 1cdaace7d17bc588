/*
 * Wraps another TaskActions, passing most calls straight through, and adds checks and bookkeeping
 * around starting tasks. startTask looks the task up locally and runs StartTaskValidator against
 * it with this instance's done-waypoint cache. Only on SUCCESS does it hand the start to the
 * wrapped taskActions. onActivityTypeChosen feeds that same cache while a task is not yet started,
 * so a choice made there can change the outcome of a later startTask. markStartTaskActionsShown
 * forwards to the validator, whose shown-actions record is consulted on later start attempts.
 */
package evlaria.controllers.actions

import androidx.lifecycle.LiveData

import evlaria.TaskActions
import evlaria.content.ResultCallback
import evlaria.driver.model.result.CreateGroupTaskResult
import evlaria.driver.model.result.MassFinishTasksResult
import evlaria.driver.model.result.UnGroupTaskResult
import evlaria.location.activityDetection.ActivityController
import evlaria.logging.BringgLog
import evlaria.models.configuration.TaskActionItem
import evlaria.providers.TaskProvider
import evlaria.tasks.CreateGroupTaskRequest
import evlaria.tasks.CreateTaskCallback
import evlaria.tasks.CreateTaskRequest
import evlaria.tasks.DoneWaypointActionCache
import evlaria.tasks.TaskActionCallback
import evlaria.tasks.TaskCancelResult
import evlaria.tasks.WaypointActions
import evlaria.tasks.start.StartTaskResult
import evlaria.tasks.start.StartTaskResult.Result.FAILED_TASK_NOT_FOUND_LOCALLY
import evlaria.tasks.start.StartTaskResult.Result.SUCCESS
import evlaria.util.annotations.Mockable

import java.math.BigDecimal

@Mockable
open class ConfiguredTaskActionExecutor(
    private val taskProvider: TaskProvider,
    private val taskActions: TaskActions,
    private val activityController: ActivityController,
    private val startTaskValidator: StartTaskValidator,
    private val waypointActions: WaypointActions
) : TaskActions {

    private val logTag = "ConfiguredTaskActionExecutor"

    /**
     * Owned by this executor and passed to every validator call it makes; onActivityTypeChosen
     * writes to it for tasks that have not started.
     */
    private val doneWaypointActionCache = DoneWaypointActionCache()

    override fun accept(taskId: Long, isFutureTask: Boolean, callback: TaskActionCallback) {
        taskActions.accept(taskId, isFutureTask, callback)
    }

    override fun accept(taskIds: Collection<Long>) {
        taskActions.accept(taskIds)
    }

    /**
     * Unlike the other overrides, this calls the TaskActions interface's default implementation
     * rather than the wrapped taskActions.
     */
    override fun decline(taskId: Long) {
        super.decline(taskId)
    }

    override fun decline(taskIds: Collection<Long>) {
        taskActions.decline(taskIds)
    }

    override fun startTask(taskId: Long, type: Int, callback: ResultCallback<StartTaskResult>) {
        val task = taskProvider.getTaskById(taskId)
        // A task missing locally fails at once with FAILED_TASK_NOT_FOUND_LOCALLY; neither the
        // validator nor the wrapped actions are called.
        if (task == null) {
            BringgLog.error(
                logTag,
                "start task error - can't start task because it can't be found locally, taskId=$taskId"
            )
            callback.onResult(StartTaskResult(FAILED_TASK_NOT_FOUND_LOCALLY))
            return
        }

        startTaskValidator.getStartTaskResult(
            task,
            type,
            doneWaypointActionCache,
            object : ResultCallback<StartTaskResult> {
                override fun onResult(result: StartTaskResult) {
                    // Only SUCCESS goes on to the real start, which receives the caller's own
                    // callback; any other validator result is passed back unchanged.
                    if (SUCCESS == result.result) {
                        taskActions.startTask(taskId, type, callback)
                    } else {
                        callback.onResult(result)
                    }
                }
            })
    }

    /**
     * Forwards to the validator so the given actions count as shown when the same task's start is
     * checked again.
     */
    fun markStartTaskActionsShown(taskId: Long, shownActions: Collection<TaskActionItem>) {
        startTaskValidator.markStartTaskActionsShown(taskId, shownActions)
    }

    override fun cancelTask(
        taskId: Long,
        cancellationReason: String,
        customReason: String?,
        callback: ResultCallback<TaskCancelResult>
    ) {
        taskActions.cancelTask(taskId, cancellationReason, customReason, callback)
    }

    override fun cancelTask(taskId: Long, cancellationReasonId: Long, customReason: String?) {
        taskActions.cancelTask(taskId, cancellationReasonId, customReason)
    }

    override fun rejectTask(taskId: Long) {
        taskActions.rejectTask(taskId)
    }

    override fun reject(taskIds: Collection<Long>) {
        taskActions.reject(taskIds)
    }

    override fun updatePricing(
        taskId: Long,
        paidValue: BigDecimal,
        leftToBePaidValue: BigDecimal,
        deliveryCostValue: BigDecimal
    ) {
        taskActions.updatePricing(taskId, paidValue, leftToBePaidValue, deliveryCostValue)
    }

    override fun createTaskFromScan(scan: String, callback: CreateTaskCallback) {
        taskActions.createTaskFromScan(scan, callback)
    }

    override fun createTask(request: CreateTaskRequest, callback: CreateTaskCallback) {
        taskActions.createTask(request, callback)
    }

    override fun createGroup(request: CreateGroupTaskRequest): LiveData<CreateGroupTaskResult> {
        return taskActions.createGroup(request)
    }

    override fun unGroupTask(groupTaskId: Long): LiveData<UnGroupTaskResult> {
        return taskActions.unGroupTask(groupTaskId)
    }

    override fun finishStartedTasks(callback: ResultCallback<MassFinishTasksResult>) {
        taskActions.finishStartedTasks(callback)
    }

    fun onActivityTypeChosen(taskId: Long, waypointId: Long, activityType: Int) {

        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.error(
                logTag,
                "selected activity type for task status change, but task can't be found locally, taskId=$taskId, waypointId=$waypointId"
            )
            return
        }

        // Before start the choice is stored for the validator's activity-type check; once started
        // it goes to the waypoint checkout instead.
        if (!task.isStarted) {
            doneWaypointActionCache.onActivityChosen(taskId, waypointId)
        } else {
            waypointActions.checkoutActivityTypeChosen(taskId, waypointId)
        }

        // Reached in both branches, but skipped when the task was not found above.
        activityController.updateActivityChangedFromUser(activityType)
    }
}
