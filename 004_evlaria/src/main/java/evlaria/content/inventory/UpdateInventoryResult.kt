/*
 * Result of an inventory update: the Inventory, either updated or unchanged, or an Error holding
 * one ErrorCode.
 */
package evlaria.content.inventory

import evlaria.models.Inventory

sealed class UpdateInventoryResult {
    enum class ErrorCode {
        NOT_ONLINE,
        INVENTORY_NOT_FOUND
    }

    data class Updated(val inventory: Inventory) : UpdateInventoryResult()
    data class Unchanged(val inventory: Inventory) : UpdateInventoryResult()
    data class Error(val error: ErrorCode) : UpdateInventoryResult()
}
