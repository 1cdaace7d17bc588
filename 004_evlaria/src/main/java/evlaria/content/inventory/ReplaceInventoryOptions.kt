/*
 * Wraps an Inventory and captures its rejected quantity at construction.
 */
package evlaria.content.inventory

import evlaria.models.Inventory

data class ReplaceInventoryOptions(internal val item: Inventory) {
    val inventoryItem = item
    val rejectedQuantity = item.rejectedQuantity
}
