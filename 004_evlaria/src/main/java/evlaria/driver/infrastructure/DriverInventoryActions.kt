package evlaria.driver.infrastructure

import androidx.lifecycle.LiveData
import evlaria.content.inventory.InventoryIncrementQtyResult
import evlaria.content.inventory.InventoryQtyChangeResult

/**
 * Counting a waypoint's inventory.
 */
interface DriverInventoryActions {
    /** Counts one more unit of the item. */
    fun incrementCurrentQuantity(inventoryId: Long): LiveData<InventoryIncrementQtyResult>

    /** Sets how many units of the item the driver took (the rest are rejected). */
    fun accept(inventoryId: Long, acceptedQuantity: Int): LiveData<InventoryQtyChangeResult>
}
