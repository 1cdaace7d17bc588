package evlaria.controllers

import evlaria.content.ResultCallback
import evlaria.models.Inventory
import evlaria.models.configuration.InventoryActionItem

/**
 * The mandatory actions still left on inventory items.
 */
interface InventoryItemActionsProvider {
    fun getRemainingMandatoryInventoryActions(inventory: Inventory, callback: ResultCallback<Collection<InventoryActionItem>>)

    /** Items with no action left are missing from the map, or map to an empty collection. */
    fun getRemainingMandatoryInventoryActions(items: Collection<Inventory>,
                                              callback: ResultCallback<Map<Inventory, Collection<InventoryActionItem>>>)
}
