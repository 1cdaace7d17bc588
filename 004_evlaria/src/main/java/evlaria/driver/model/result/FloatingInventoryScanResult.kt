/*
 * Models the outcomes of scanning a floating inventory item as a sealed hierarchy: assigned,
 * unassigned, already tied to a task, several matches, or an error code.
 */
package evlaria.driver.model.result

import evlaria.models.inventory.FloatingInventoryItem

sealed class FloatingInventoryScanResult {

    data class ItemAssigned(val item: FloatingInventoryItem) : FloatingInventoryScanResult()
    data class ItemUnAssigned(val item: FloatingInventoryItem) : FloatingInventoryScanResult()
    /**
     * Carries only the task id, not the item.
     */
    data class ItemAssignedToTask(val taskId: Long) : FloatingInventoryScanResult()
    data class MultipleItemsFound(val items: Collection<FloatingInventoryItem>) : FloatingInventoryScanResult()

    data class Error(val error: ErrorCode) : FloatingInventoryScanResult()

    enum class ErrorCode {
        NOT_LOGGED_IN, NOT_ONLINE, ITEM_NOT_FOUND, NETWORK_ERROR,
        BELONGS_TO_USER, ALREADY_ASSIGNED, SERVER_ERROR
    }
}
