/*
 * Models the outcome of unloading inventory as one of four cases: success or already-unloaded
 * carrying the inventory, a rejected item, or a scan error code.
 */
package evlaria.driver.model.result

import evlaria.models.Inventory
import evlaria.models.InventoryItem

sealed class UnloadInventoryResult {

    data class Success(
            val inventory: Inventory
    ) : UnloadInventoryResult()

    data class AlreadyUnloaded(
            val inventory: Inventory
    ) : UnloadInventoryResult()

    data class WrongItemError(
            val inventoryItem: InventoryItem
    ) : UnloadInventoryResult()

    data class Error(
            val error: DriverScanResult.ErrorCode
    ) : UnloadInventoryResult()

}
