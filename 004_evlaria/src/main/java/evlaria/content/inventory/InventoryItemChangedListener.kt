package evlaria.content.inventory

import evlaria.models.InventoryItem
import evlaria.models.tasks.Task

/**
 * Told when inventory items, or a task's inventory as a whole, changed.
 */
interface InventoryItemChangedListener {
    fun onInventoryChanged(items: Collection<InventoryItem>)
    fun onTaskInventoryChanged(task: Task)
}
