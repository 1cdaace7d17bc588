/*
 * Called with the found item's remaining mandatory inventory actions. A non-empty collection goes
 * straight to the callback on the main thread, and nothing is recorded. With none left, the
 * take-scan action is marked done, the integrator hears of the scan, and a Scan is built and
 * recorded before success is posted to the main thread.
 */
package evlaria.controllers.scan

import evlaria.actions.ActionData
import evlaria.content.ResultCallback
import evlaria.models.InventoryItem
import evlaria.models.Scan
import evlaria.models.configuration.InventoryActionItem
import evlaria.models.scan.ScanData
import evlaria.models.tasks.Task

/**
 * A found item with no mandatory action left is counted as scanned; otherwise the caller is told
 * which actions come first.
 */
internal class ScanActionsExecutorOnInventoryFoundClosure(
    private val executor: ScanActionsExecutor,
    private val callback: ScanCallback,
    private val foundItem: InventoryItem,
    private val actionData: ActionData?,
    private val scanData: ScanData,
    private val task: Task
) : ResultCallback<Collection<InventoryActionItem>> {

    override fun onResult(result: Collection<InventoryActionItem>) {
        if (result.isNotEmpty()) {
            executor.executors.mainThread().execute { callback.onMandatoryActionsRequired(foundItem, result) }
            return
        }
        executor.markTakeScanDone(actionData)
        executor.inventoryScanIntegrator.onItemScanned(foundItem, scanData.isManual)
        // With no ActionData, the scan's action id is 0.
        val scan = Scan(foundItem, executor.credentialsProvider.userId, scanData.scanString, scanData.isManual,
            actionData?.actionId ?: 0L)
        executor.recordScan(scan, task, scanData.scanName)
        executor.executors.mainThread().execute(InventoryFoundResultTask(callback, foundItem))
    }
}
