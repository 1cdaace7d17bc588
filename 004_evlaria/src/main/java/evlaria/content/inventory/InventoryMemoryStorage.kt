package evlaria.content.inventory

import evlaria.models.InventoryItem

/**
 * Finds inventory items of the tasks held in memory by id or by waypoint.
 */
interface InventoryMemoryStorage {
    fun getInventoryById(id: Long): InventoryItem?
    fun getWaypointInventory(waypointId: Long): Collection<InventoryItem>
    fun getAllInventoriesForWaypoint(taskId: Long, waypointId: Long): Collection<InventoryItem>
    fun update(item: InventoryItem)
    fun remove(id: Long)
}
