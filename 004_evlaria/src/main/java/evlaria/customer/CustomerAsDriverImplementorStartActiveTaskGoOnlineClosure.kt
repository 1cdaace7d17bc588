/*
 * Continues a task start after a go-online attempt. On ConnectResult.SUCCESS it passes the task
 * and the caller's callback to implementor.startActiveTask. On any other result it clears
 * implementor.activeTask and posts a NOT_ONLINE error on the main thread.
 */
package evlaria.customer

import evlaria.content.ResultCallback
import evlaria.driver.model.result.TaskStartResult
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.Task

internal class CustomerAsDriverImplementorStartActiveTaskGoOnlineClosure(private val implementor: CustomerAsDriverImplementor,
                                       private val task: Task,
                                       private val callback: ResultCallback<TaskStartResult>) : ResultCallback<ConnectResult> {

    override fun onResult(result: ConnectResult) {
        BringgLog.info(LogTag.START_SHIFT, "online result for start task=${result}")
        if(ConnectResult.SUCCESS == result) {
            implementor.startActiveTask(task, callback)
        }
        else {
            BringgLog.error(implementor.TAG, "error starting shift for active task, dismissing task=${task}")
            // Failure dismisses the task instead of keeping it as the active one.
            implementor.activeTask = null
            implementor.sdkExecutors.mainThread().execute(object : Runnable {
                override fun run() {
                    callback.onResult(TaskStartResult.Error(TaskStartResult.ErrorCode.NOT_ONLINE))
                }
            })
        }
    }
}
