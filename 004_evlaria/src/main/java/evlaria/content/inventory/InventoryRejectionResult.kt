package evlaria.content.inventory

import evlaria.models.InventoryItem

/**
 * The items a rejection changed, and the replacer that offers floating inventory in their place.
 */
data class InventoryRejectionResult(
    val changedItems: Collection<InventoryItem>,
    val inventoryReplacer: InventoryReplacer
)
