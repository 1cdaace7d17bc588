package evlaria.content.inventory

import evlaria.models.configuration.inventory.InventoryRejectionReason

/**
 * How many units of an item the driver rejects, and why.
 */
data class InventoryRejectionUpdate(
    val inventoryId: Long,
    val rejectedQty: Int,
    val reason: InventoryRejectionReason
)
