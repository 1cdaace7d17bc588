/*
 * Callback invoked with an InventoryReplacer when replacement items exist.
 */
package evlaria.content.inventory

interface ItemRejectionCallback{
    fun replacementItemsAvailable(inventoryReplacer: InventoryReplacer)
}
