/*
 * The waypoint inventory operations the driver screens use. Quantity and rejection changes report
 * once through a ResultCallback. Increments, creation and updates return LiveData instead, so they
 * can report more than once; a created item is first reported as local and then as server-created
 * or as an error.
 */
package evlaria.content.inventory

import androidx.lifecycle.LiveData
import evlaria.content.ResultCallback
import evlaria.driver.model.result.FinishInventoryEditingResult
import evlaria.models.InventoryBuilder

/**
 * What the driver does with a waypoint's inventory: pick up or drop off quantities, reject items,
 * add and edit items, and finish editing.
 */
interface InventoryActions {
    fun applyQuantity(inventoryId: Long, acceptedQty: Int, callback: ResultCallback<InventoryQtyChangeResult>)
    fun acceptAllQuantity(inventoryId: Long, callback: ResultCallback<InventoryQtyChangeResult>)
    fun rejectAllQuantity(inventoryId: Long, callback: ResultCallback<InventoryQtyChangeResult>)
    fun applyRemainingQuantity(inventoryId: Long, callback: ResultCallback<InventoryQtyChangeResult>)
    /**
     * One call applies all the given rejections; replaceable items then wait in the result's
     * replacer.
     */
    fun applyRejection(updates: Collection<InventoryRejectionUpdate>, callback: ResultCallback<InventoryRejectionResult>)
    fun applyRemainingItems(waypointId: Long)
    fun finishInventoryEditing(taskId: Long, wayPointId: Long, callback: ResultCallback<FinishInventoryEditingResult>)
    fun incrementCurrentQuantity(inventoryId: Long): LiveData<InventoryIncrementQtyResult>
    fun createInventory(inventoryBuilder: InventoryBuilder): LiveData<CreateInventoryResult>
    fun updateInventory(inventoryBuilder: InventoryBuilder): LiveData<UpdateInventoryResult>
}
