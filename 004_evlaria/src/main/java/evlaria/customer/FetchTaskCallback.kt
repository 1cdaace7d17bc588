/*
 * Reports a task fetch: the task on success, or a companion error code on failure.
 */
package evlaria.customer

import evlaria.models.tasks.Task

interface FetchTaskCallback {

    companion object {
        const val ERROR_NO_TASK_ID = 1
        const val ERROR_TASK_NOT_ALLOWED = 2
        const val ERROR_INVALID_RESPONSE = 3
    }

    fun onFetchTaskSuccess(task: Task)

    fun onFetchTaskFailure(errorCode: Int)
}
