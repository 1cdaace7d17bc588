/*
 * Receives the outcome of accepting the task the scanned item belongs to. On success it records
 * the scan against the task under the scan's name, then posts the created-item result to the main
 * thread. On failure it posts a TASK_NOT_ACCEPTED error carrying the new item, whatever the error
 * code.
 */
package evlaria.controllers.scan

import evlaria.content.ResultCallback
import evlaria.driver.model.result.InventoryScanResult
import evlaria.models.InventoryItem
import evlaria.models.Scan
import evlaria.models.scan.ScanData
import evlaria.models.tasks.Task
import evlaria.tasks.TaskActionCallback

/**
 * The item made from a scan of a task not yet accepted counts once the task is accepted.
 */
internal class ScanActionsExecutorCreateInventoryFromScanClosure(
    private val executor: ScanActionsExecutor,
    private val callback: ResultCallback<InventoryScanResult>,
    private val newItem: InventoryItem,
    private val task: Task,
    private val scan: Scan,
    private val scanData: ScanData
) : TaskActionCallback {

    override fun onActionDone() {
        executor.recordScan(scan, task, scanData.scanName)
        executor.executors.mainThread().execute(InventoryCreatedResultTask(callback, newItem))
    }

    override fun onActionFailed(errorCode: Int) {
        executor.executors.mainThread().execute {
            callback.onResult(InventoryScanResult.Error(newItem, InventoryScanResult.ErrorCode.TASK_NOT_ACCEPTED))
        }
    }
}
