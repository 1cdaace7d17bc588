/*
 * scan and createInventoryItem each come in two forms: one addressed by task and waypoint ids, one
 * by an ActionData. The other operations report through a ResultCallback, except two:
 * takeOwnershipAndAddScan returns a LiveData, and assignScanString returns nothing.
 */
package evlaria.controllers.scan

import androidx.lifecycle.LiveData
import evlaria.actions.ActionData
import evlaria.content.ResultCallback
import evlaria.driver.model.result.FindTaskResult
import evlaria.driver.model.result.InventoryScanResult
import evlaria.driver.model.result.TakeOwnershipResult
import evlaria.models.Inventory
import evlaria.models.scan.ScanData

/**
 * Scanning barcodes at a waypoint: matching items, creating items from codes, adding scans.
 */
interface ScanActions {
    fun scan(taskId: Long, wayPointId: Long, scanData: ScanData, callback: ScanCallback)
    fun scan(actionData: ActionData, scanData: ScanData, callback: ScanCallback)
    fun findTaskByInventoryScanString(scanString: String, callback: ResultCallback<FindTaskResult>)
    fun createInventoryItem(taskId: Long, waypointId: Long, scanData: ScanData, callback: ResultCallback<InventoryScanResult>)
    fun createInventoryItem(actionData: ActionData, scanData: ScanData, callback: ResultCallback<InventoryScanResult>)
    fun applyScanAction(actionData: ActionData, scanData: ScanData, callback: ResultCallback<InventoryScanResult>)
    fun attachScan(taskId: Long, waypointId: Long, scanData: ScanData, callback: ResultCallback<WaypointScanResult>)
    /**
     * Takes no callback and returns nothing, so the caller learns of no outcome from it.
     */
    fun assignScanString(item: Inventory, quantity: Int, scanData: ScanData, actionId: Long)
    fun unloadInventory(inventoryId: Long, scanData: ScanData, callback: ResultCallback<InventoryScanResult>)
    fun takeOwnershipAndAddScan(scanData: ScanData): LiveData<TakeOwnershipResult>
}
