package evlaria.models.configuration

import evlaria.models.InventoryItem

/**
 * A task action to be done on one inventory item.
 */
class InventoryActionItem(taskActionItem: TaskActionItem, private val inventoryItem: InventoryItem) :
    TaskActionItem(taskActionItem, taskActionItem.rule) {

    fun inventoryItem(): InventoryItem = inventoryItem
}
