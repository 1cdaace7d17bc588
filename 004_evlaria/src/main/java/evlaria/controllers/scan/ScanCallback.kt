package evlaria.controllers.scan

import evlaria.driver.model.result.InventoryScanResult
import evlaria.models.InventoryItem
import evlaria.models.configuration.InventoryActionItem
import evlaria.models.tasks.Task

/**
 * The outcome of scanning a waypoint's inventory.
 */
interface ScanCallback {
    fun onScanSuccess(item: InventoryItem)

    /** The code matched another item than the one expected, or none. */
    fun onWrongItemScanned(item: InventoryItem?)

    /** The item belongs to another of the driver's tasks. */
    fun onInventoryBelongsToDifferentTask(task: Task)

    /** The item has mandatory actions left before the scan can count. */
    fun onMandatoryActionsRequired(item: InventoryItem, actions: Collection<InventoryActionItem>)

    /** A partial code must be at least this long to single out an item. */
    fun onQueryLengthTooShort(requiredLength: Int)

    fun onError(errorCode: InventoryScanResult.ErrorCode)
}
