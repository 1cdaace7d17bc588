/*
 * Outcome of an inventory scan: the updated inventory, a scan kept on a waypoint, or an error
 * code.
 */
package evlaria.driver.model.result

import evlaria.models.Inventory
import evlaria.models.Scan

sealed class InventoryScanResult {
    data class Success(val inventory: Inventory) : InventoryScanResult()
    data class ScanAddedToWaypoint(val scan: Scan) : InventoryScanResult()
    /**
     * The inventory defaults to null, so an error can be reported without one.
     */
    data class Error(val inventory: Inventory? = null, val error: ErrorCode) : InventoryScanResult()

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        ITEM_NOT_FOUND,
        TASK_NOT_ACCEPTED,
        ALREADY_UNLOADED,
        ITEM_ALREADY_SCANNED,
        INVALID_SCAN_NAME,
        INVALID_SCAN_STRING
    }
}
