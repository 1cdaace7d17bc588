package evlaria.controllers.scan

import androidx.lifecycle.LiveData
import evlaria.driver.model.result.FindInventoryResult
import evlaria.driver.model.result.TakeOwnershipResult
import evlaria.models.scan.ScanData

/**
 * Scans that concern the driver's tasks as a whole.
 */
interface TaskScanActions {
    /** The items of the driver's tasks the code matches. */
    fun findInventoryItems(scanString: String, scanOptions: InventoryScanOptions): LiveData<FindInventoryResult>

    /** Adds the scan to the waypoint itself. */
    fun attachScan(waypointId: Long, scanData: ScanData): LiveData<WaypointScanResult>

    /** Makes the driver the owner of the task the code belongs to. */
    fun takeOwnership(scanData: ScanData): LiveData<TakeOwnershipResult>
}
