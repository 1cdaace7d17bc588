/*
 * Looks the item up in memory and compares the scanned code, ignoring case, with the item's
 * assigned code or else its scan string. Each exit posts exactly one result to the LiveData. Only
 * a successful unload reaches the scan API, notifies the task-changed listener and logs.
 */
package evlaria.controllers.scan

import androidx.lifecycle.MutableLiveData
import evlaria.driver.model.result.DriverScanResult
import evlaria.driver.model.result.UnloadInventoryResult
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.scan.ScanData

/**
 * Unloads the item the code names: it must be the item's own code, and an item is unloaded once.
 */
internal class InventoryScansExecutorUnloadInventoryClosure(
    private val executor: InventoryScansExecutor,
    private val inventoryId: Long,
    private val scanData: ScanData,
    private val data: MutableLiveData<UnloadInventoryResult>
) : Runnable {

    override fun run() {
        val item = executor.inventoryMemoryStorage.getInventoryById(inventoryId)
        if (item == null) {
            data.postValue(UnloadInventoryResult.Error(DriverScanResult.ErrorCode.ITEM_NOT_FOUND))
            return
        }
        // A null or empty assigned code falls back to the item's own scan string.
        val code = item.assignedScanString?.takeIf { it.isNotEmpty() } ?: item.scanString
        if (!code.equals(scanData.scanString, ignoreCase = true)) {
            BringgLog.error(LogTag.INVENTORY_SCAN, "unload error - wrong item scanned, item=$item, scanData=$scanData")
            data.postValue(UnloadInventoryResult.WrongItemError(item))
            return
        }
        // A false result from unload() is reported as AlreadyUnloaded, and it skips the server
        // call and the task notification.
        if (!item.unload()) {
            data.postValue(UnloadInventoryResult.AlreadyUnloaded(item))
            return
        }
        executor.scanApi.unload(item.taskId, item.wayPointId, scanData.scanString, item.id)
        executor.taskProvider.getTaskById(item.taskId)?.let { executor.taskChangedListener.onTaskChanged(it) }
        BringgLog.info(LogTag.INVENTORY_SCAN, "unloaded item=$item")
        data.postValue(UnloadInventoryResult.Success(item))
    }
}
