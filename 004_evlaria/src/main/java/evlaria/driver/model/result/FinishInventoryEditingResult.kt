/*
 * Models the outcome of finishing inventory editing as a sealed hierarchy, so a `when` over it
 * must handle success, required actions, remaining items or an error code.
 */
package evlaria.driver.model.result

import evlaria.models.Inventory
import evlaria.models.Waypoint
import evlaria.models.configuration.InventoryActionItem

sealed class FinishInventoryEditingResult {
    data class Success(val completedWaypoints: Collection<Waypoint>) : FinishInventoryEditingResult()
    /**
     * Maps each inventory to the action items it still needs.
     */
    data class RequiredActions(val requiredActions: Map<Inventory, Collection<InventoryActionItem>>) : FinishInventoryEditingResult()
    data class RemainingItems(val items: Collection<Inventory>) : FinishInventoryEditingResult()

    data class Error(val error: ErrorCode) : FinishInventoryEditingResult()

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        WAYPOINT_NOT_FOUND,
        NO_INVENTORY,
    }
}
