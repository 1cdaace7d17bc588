package evlaria.content.inventory

import evlaria.models.Inventory

/**
 * Outcome of counting one more unit of an item.
 */
sealed class InventoryIncrementQtyResult {
    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        ITEM_NOT_FOUND,
        TASK_NOT_FOUND
    }

    data class Success(val inventory: Inventory) : InventoryIncrementQtyResult()

    /** Every unit of the item was counted already. */
    data class ItemFullyApplied(val inventory: Inventory) : InventoryIncrementQtyResult()
    data class Error(val error: ErrorCode) : InventoryIncrementQtyResult()
}
