/*
 * Decides how a candidate next task is handled and reports the decision as a TaskAutomatorResult
 * through the given callback, once per branch taken. In route mode it starts the task itself
 * through TaskActions, unless some task is already started. Otherwise, depending on configuration,
 * it can only report a suggestion or hand the task to StartTaskReporter for a silent report.
 * Refusals are reported as AutoStart values, while a real start attempt comes back as Start,
 * carrying the driver's result and the task id.
 */
package evlaria.tasks.start.autoStart

import androidx.annotation.VisibleForTesting
import evlaria.TaskActions
import evlaria.content.ResultCallback
import evlaria.logging.BringgLog
import evlaria.models.tasks.Task
import evlaria.providers.ConfigProvider
import evlaria.providers.TaskProvider
import evlaria.tasks.start.AutoStartTaskResult
import evlaria.tasks.start.TaskStartResult
import evlaria.util.annotations.Mockable

@Mockable
open class TaskAutomator(
    private val taskActions: TaskActions,
    private val tasksProvider: TaskProvider,
    private val configProvider: ConfigProvider,
    private val reporter: StartTaskReporter
) {

    companion object {
        const val NOTIFICATION_ID_START_TASK = 1122
    }

    /**
     * Returns false in this class; since it is open, an override can change that.
     */
    open fun getAndResetTaskSuggestionFlag(): Boolean = false

    fun checkNextTask(nextTask: Task?, callback: ResultCallback<TaskAutomatorResult>) {
        // Checked first, so an empty task list yields FAILED_NO_TASKS even when nextTask is
        // non-null.
        if (tasksProvider.taskCount < 1) {
            callback.onResult(TaskAutomatorResult(TaskStartResult.AutoStart(AutoStartTaskResult.FAILED_NO_TASKS)))
            return
        }

        val hasRoutes = configProvider.configuration.isRouteMode

        // In route mode a task already under way blocks auto-start, and the suggest and
        // silent-report branches below are never reached.
        if (hasRoutes) {
            if (tasksProvider.hasStartedTasks()) {
                log("has started tasks")
                callback.onResult(TaskAutomatorResult(TaskStartResult.AutoStart(AutoStartTaskResult.FAILED_HAS_STARTED_TASKS)))
                return
            }
            autoStartNextTask(nextTask, callback)
        } else if (nextTask == null) {
            callback.onResult(TaskAutomatorResult(TaskStartResult.AutoStart(AutoStartTaskResult.FAILED_NEXT_TASK_NOT_FOUND)))
        } else if (!nextTask.isStarted && configProvider.configuration.shouldSuggestStart()) {
            callback.onResult(
                TaskAutomatorResult(
                    TaskStartResult.AutoStart(AutoStartTaskResult.SUCCESS_SUGGEST_NEXT_TASK),
                    nextTask.id
                )
            )
        } else if (configProvider.configuration.shouldSilentReportOnStart()) {
            // Reached for a started task or when suggestions are off; the reporter is called
            // before the callback.
            reporter.reportSilentStartTask(nextTask)
            callback.onResult(
                TaskAutomatorResult(
                    TaskStartResult.AutoStart(AutoStartTaskResult.SUCCESS_TRY_REPORT_SILENT_START),
                    nextTask.id
                )
            )
        } else {
            // For example, suggestions on, task already started and silent reporting off end here.
            callback.onResult(TaskAutomatorResult(TaskStartResult.AutoStart(AutoStartTaskResult.FAILED_AUTO_START_NEXT_TASK)))
        }
    }

    /**
     * Returns the provider's unstarted, non-pickup list as it is; this method does no sorting
     * itself.
     */
    fun getSortedTasks(): List<Task> = tasksProvider.unStartedTasksWithoutPickups

    @VisibleForTesting
    fun autoStartNextTask(nextTask: Task?, callback: ResultCallback<TaskAutomatorResult>) {
        if (nextTask == null) {
            log("no next task found")
            callback.onResult(TaskAutomatorResult(TaskStartResult.AutoStart(AutoStartTaskResult.FAILED_NEXT_TASK_NOT_FOUND)))
        } else {
            // All four must hold: available, accepted, not free and not started. Any miss gives
            // FAILED_INVALID_STATUS.
            if (nextTask.isAvailable && !nextTask.isFree && !nextTask.isStarted && nextTask.isAccepted) {
                if (nextTask.isCluster) {
                    log("next task is cluster")
                    callback.onResult(TaskAutomatorResult(TaskStartResult.AutoStart(AutoStartTaskResult.FAILED_NEXT_TASK_IS_CLUSTER)))
                } else {
                    val startMessage = "auto starting ${nextTask.id}"
                    // The driver result from the lambda is wrapped as Start with the task id,
                    // which is what isAutoStartSucceeded inspects.
                    taskActions.startTask(
                        nextTask.id,
                        1
                    ) {
                        callback.onResult(
                            TaskAutomatorResult(
                                evlaria.tasks.start.TaskStartResult.Start(
                                    it
                                ), nextTask.id
                            )
                        )
                    }
                }
            } else {
                log("ignored by status: ${nextTask.status}")
                callback.onResult(TaskAutomatorResult(evlaria.tasks.start.TaskStartResult.AutoStart(AutoStartTaskResult.FAILED_INVALID_STATUS)))
            }
        }
    }

    private fun log(message: String) = BringgLog.info("TaskAutomator", message)
}
