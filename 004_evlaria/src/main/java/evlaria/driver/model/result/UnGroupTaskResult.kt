/*
 * Outcome of ungrouping a task: Success with the resulting tasks, or Error with a code and an
 * optional message; ErrorCode.from maps numeric response codes.
 */
package evlaria.driver.model.result

import evlaria.models.Task

sealed class UnGroupTaskResult {
    data class Success(val tasks: Collection<Task>) : UnGroupTaskResult()

    data class Error(val error: ErrorCode, val message: String? = null) : UnGroupTaskResult()

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        INVALID_TASK,
        FAILED_TO_UNGROUP,
        USER_NOT_ALLOWED, // 2
        INVALID_TASK_ID, // 3,4
        NO_GROUPED_TASKS, // 5
        SERVER_ERROR;

        companion object {
            /**
             * Example: 3 and 4 both give INVALID_TASK_ID, and any unlisted code, such as 0 or 7,
             * gives SERVER_ERROR.
             */
            internal fun from(responseCode: Int): ErrorCode = when (responseCode) {
                2 -> USER_NOT_ALLOWED

                3, 4 -> INVALID_TASK_ID

                5 -> NO_GROUPED_TASKS

                else -> SERVER_ERROR
            }
        }
    }
}
