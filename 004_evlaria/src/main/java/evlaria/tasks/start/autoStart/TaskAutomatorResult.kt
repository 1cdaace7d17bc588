/*
 * Pairs a start outcome with its task id, which is 0 when none is given. The two properties flag a
 * driver-reported Success and a suggest-next-task outcome.
 */
package evlaria.tasks.start.autoStart

import evlaria.tasks.start.AutoStartTaskResult
import evlaria.tasks.start.TaskStartResult

data class TaskAutomatorResult(
    val result: TaskStartResult,
    val taskId: Long = 0
) {
    val isAutoStartSucceeded: Boolean
        get() {
            return result is TaskStartResult.Start && result.value is evlaria.driver.model.result.TaskStartResult.Success
        }
    val isAutoSuggestNextTask: Boolean
        get() {
            return result is TaskStartResult.AutoStart && result.value == AutoStartTaskResult.SUCCESS_SUGGEST_NEXT_TASK
        }
}
