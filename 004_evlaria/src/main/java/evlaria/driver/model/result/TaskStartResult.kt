/*
 * Outcome of starting a task, as one of three cases: Success with the Task, TaskNotCompleted with
 * a task id, or Error with an ErrorCode.
 */
package evlaria.driver.model.result

import evlaria.models.Task
import evlaria.util.annotations.Mockable

@Mockable
sealed class TaskStartResult {

    data class Success(val task: Task) : TaskStartResult()

    data class TaskNotCompleted(val taskId: Long) : TaskStartResult()

    data class Error(val errorCode: ErrorCode) : TaskStartResult()

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        TASK_IS_FUTURE,
        NOT_ACCEPTED,
        ALREADY_STARTED,
        ALREADY_DONE,
        FAILED_TO_FETCH_TASK
    }
}
