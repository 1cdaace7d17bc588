/*
 * Handles fetching a task by id before starting it. A fetched task goes straight to
 * implementor.startActiveTask with the caller's callback. A failed fetch is logged with taskId and
 * becomes a TaskStartResult error posted on the main thread.
 */
package evlaria.customer

import evlaria.content.ResultCallback
import evlaria.driver.model.result.TaskStartResult
import evlaria.logging.BringgLog
import evlaria.models.tasks.Task

internal class CustomerAsDriverImplementorStartTaskClosure(private val implementor: CustomerAsDriverImplementor,
                                      private val callback: ResultCallback<TaskStartResult>,
                                      private val taskId: Long) : FetchTaskCallback {

    override fun onFetchTaskSuccess(task: Task) {
        implementor.startActiveTask(task, callback)
    }

    override fun onFetchTaskFailure(errorCode: Int) {
        BringgLog.error(implementor.TAG, "error fetching task id $taskId, errorCode=$errorCode")
        implementor.sdkExecutors.mainThread().execute(object : Runnable {
            override fun run() {
                // ERROR_TASK_NOT_ALLOWED (2) maps to ALREADY_DONE; any other code, for example
                // ERROR_NO_TASK_ID (1) or ERROR_INVALID_RESPONSE (3), maps to
                // FAILED_TO_FETCH_TASK.
                val error = if (errorCode == FetchTaskCallback.ERROR_TASK_NOT_ALLOWED) TaskStartResult.ErrorCode.ALREADY_DONE else TaskStartResult.ErrorCode.FAILED_TO_FETCH_TASK
                callback.onResult(TaskStartResult.Error(error))
            }
        })
    }
}
