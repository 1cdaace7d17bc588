/*
 * Logs a task-start result together with the task's isStarted flag, then passes the result
 * unchanged to the caller on the main-thread executor.
 */
package evlaria.customer

import evlaria.content.ResultCallback
import evlaria.driver.model.result.TaskStartResult
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.Task

internal class CustomerAsDriverImplementorStartActiveTaskResultClosure(
    private val implementor: CustomerAsDriverImplementor,
    private val task: Task,
    private val callback: ResultCallback<TaskStartResult>,
) : ResultCallback<TaskStartResult> {

    override fun onResult(result: TaskStartResult) {
        // isStarted is read when the result arrives.
        BringgLog.info(LogTag.TASK_START, "start task result=$result, taskStarted=${task.isStarted}")
        implementor.sdkExecutors.mainThread().execute {
            callback.onResult(result)
        }
    }
}
