/*
 * Decides whether a task may be started by running checks in a fixed order, reporting the first
 * failure through the callback and stopping there. The task's own start result comes first, then
 * the early-start time window, then priority enforcement, then the required activity-type choice
 * for the current waypoint. Last come the start actions, which arrive asynchronously from
 * TaskActionsProvider. Only when all pass is SUCCESS reported. A private display store remembers
 * which start actions were marked shown per task, so the last check depends on earlier
 * markStartTaskActionsShown calls on this same instance.
 */
package evlaria.controllers.actions

import evlaria.content.ResultCallback
import evlaria.content.actions.TaskActionsDisplayDataStore
import evlaria.controllers.TaskActionsProvider
import evlaria.logging.BringgLog
import evlaria.models.TaskPriorityEnforcementType
import evlaria.models.configuration.TaskActionItem
import evlaria.models.tasks.Task
import evlaria.providers.ConfigProvider
import evlaria.providers.TaskProvider
import evlaria.tasks.DoneWaypointActionCache
import evlaria.tasks.start.StartTaskResult
import evlaria.tasks.start.StartTaskResult.Result.FAILED_EARLY_FOR_START_TASK
import evlaria.tasks.start.StartTaskResult.Result.FAILED_MUST_SELECT_USER_ACTIVITY_TYPE_BEFORE_START_TASK
import evlaria.tasks.start.StartTaskResult.Result.FAILED_TASK_START_ACTIONS_NOT_SHOWN
import evlaria.tasks.start.StartTaskResult.Result.FAILED_TASK_WITH_HIGHER_PRIORITY_FOUND
import evlaria.tasks.start.StartTaskResult.Result.SUCCESS

class StartTaskValidator(
    private val configProvider: ConfigProvider,
    private val taskProvider: TaskProvider,
    private val taskActionsProvider: TaskActionsProvider
) {

    private val logTag = "StartTaskValidator"

    private val displayDataStore = TaskActionsDisplayDataStore()

    fun getStartTaskResult(
        task: Task,
        type: Int,
        doneWaypointActionCache: DoneWaypointActionCache,
        callback: ResultCallback<StartTaskResult>
    ) {
        // A non-SUCCESS result already held by the task is returned as is, before any
        // configuration is read.
        val result = task.startTaskResult
        if (SUCCESS != result.result) {
            callback.onResult(result)
            return
        }

        val minutesBeforeDriverCanStartTask =
            configProvider.configuration.minutesBeforeDriverCanStartTask
        // The threshold is read from configuration on each call; the failure carries the task's
        // plannedStart as startAt.
        if (!task.canBeStarted(minutesBeforeDriverCanStartTask)) {
            BringgLog.error(
                logTag,
                "start task error - too early to start taskId=" + task.id + ", plannedTime=" + task.plannedStartTime + ", threshold=" + minutesBeforeDriverCanStartTask
            )
            callback.onResult(
                StartTaskResult(
                    FAILED_EARLY_FOR_START_TASK,
                    startAt = task.plannedStart
                )
            )
            return
        }

        // priority enforcement only applies to start requests of type 0
        val highestPriorityTask: Task? =
            if (type == 0 && TaskPriorityEnforcementType.NONE != configProvider.configuration.taskPriorityEnforcementRule) {
                val priority = task.priority
                val maybeTaskWithHigherPriority = taskProvider.highestPriorityTask
                if (maybeTaskWithHigherPriority != null) {
                    val maybeHigherPriority = maybeTaskWithHigherPriority.priority
                    // A smaller priority value wins. With this task at 5 and the highest-priority
                    // task at 2, 2 < 5 blocks the start; equal values, including the task itself,
                    // do not.
                    if (maybeHigherPriority < priority) {
                        BringgLog.warn(
                            logTag,
                            "error trying to start taskId=" + task.id + ", priority=" + priority + " - found task with higher priority taskId=" + maybeTaskWithHigherPriority.id + ", priority=" + maybeHigherPriority
                        )
                        maybeTaskWithHigherPriority
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else {
                null
            }

        if (highestPriorityTask != null) {
            BringgLog.error(
                logTag,
                "start task error - higher priority task found, taskId=" + task.id
            )
            // The blocking task's id is returned as newTaskId.
            callback.onResult(
                StartTaskResult(
                    FAILED_TASK_WITH_HIGHER_PRIORITY_FOUND,
                    newTaskId = highestPriorityTask.id
                )
            )
            return
        }

        val mustSelectActivityTypeBeforeStartTask =
            if (!configProvider.configuration.allowChooseActivityTypeForNextWaypoint) {
                false
            } else {
                doneWaypointActionCache.needsToShow(task.id, task.currentWayPointId)
            }

        if (mustSelectActivityTypeBeforeStartTask) {
            BringgLog.error(
                logTag,
                "start task error - user activity type not set for task, taskId=" + task.id
            )
            callback.onResult(
                StartTaskResult(
                    FAILED_MUST_SELECT_USER_ACTIVITY_TYPE_BEFORE_START_TASK
                )
            )
            return
        }

        taskActionsProvider.getStartTaskTopLevelActions(
            task,
            object : ResultCallback<Collection<TaskActionItem>> {
                override fun onResult(actions: Collection<TaskActionItem>) {

                    // Compares the fetched actions with those already marked shown for this task;
                    // an empty remainder is the only path to SUCCESS.
                    val actionsHasToBeShown =
                        displayDataStore.getActionsHasToBeShown(task.id, actions)

                    if (actionsHasToBeShown.isEmpty()) {
                        callback.onResult(StartTaskResult(SUCCESS))
                    } else {
                        BringgLog.error(
                            logTag,
                            "start task error - task actions not shown, taskId=" + task.id
                        )
                        // The failure returns both the full action list and the subset still to be
                        // shown.
                        callback.onResult(
                            StartTaskResult(
                                FAILED_TASK_START_ACTIONS_NOT_SHOWN,
                                actions,
                                actionsHasToBeShown
                            )
                        )
                    }
                }
            })
    }

    /**
     * Records the actions in this validator's store; getStartTaskResult reads them in its last
     * check.
     */
    fun markStartTaskActionsShown(taskId: Long, shownActions: Collection<TaskActionItem>) {
        displayDataStore.markStartTaskActionsShown(taskId, shownActions)
    }
}
