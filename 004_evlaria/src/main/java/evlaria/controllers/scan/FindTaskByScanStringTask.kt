package evlaria.controllers.scan

import evlaria.content.ResultCallback
import evlaria.driver.model.result.FindTaskResult

/**
 * Looks up the task an item code belongs to off the main thread and answers on it.
 */
internal class FindTaskByScanStringTask(
    private val executor: ScanActionsExecutor,
    private val scanString: String,
    private val callback: ResultCallback<FindTaskResult>
) : Runnable {
    override fun run() {
        val task = executor.findTaskByInventoryScanString(scanString)
        val result = if (task == null) FindTaskResult(null, FindTaskResult.Error.TASK_NOT_FOUND) else FindTaskResult(task)
        executor.executors.mainThread().execute { callback.onResult(result) }
    }
}
