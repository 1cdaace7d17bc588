package evlaria.content.inventory

import evlaria.models.Inventory

/**
 * Outcome of changing an item's quantity; a rejection the floating inventory can replace comes
 * with the replacer.
 */
sealed class InventoryQtyChangeResult {
    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        ITEM_NOT_FOUND,
        TASK_NOT_FOUND,
        INVALID_QUANTITY,
        NO_CHANGES_FOUND
    }

    data class Success(val inventory: Inventory) : InventoryQtyChangeResult()
    data class Replacement(val inventoryReplacer: InventoryReplacer, val inventory: Inventory) : InventoryQtyChangeResult()
    data class Error(val error: ErrorCode, val inventory: Inventory? = null) : InventoryQtyChangeResult()
}
