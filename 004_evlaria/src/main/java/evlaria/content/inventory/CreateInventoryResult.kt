package evlaria.content.inventory

import evlaria.models.Inventory

/**
 * Outcome of adding an item: first added locally, then created by the server (or refused).
 */
sealed class CreateInventoryResult {
    enum class ErrorCode {
        NOT_ONLINE,
        TASK_NOT_FOUND,
        WAYPOINT_NOT_FOUND,
        REMOTE_ERROR
    }

    data class LocalInventoryCreated(val inventory: Inventory) : CreateInventoryResult()
    data class RemoteInventoryCreated(val inventory: Inventory) : CreateInventoryResult()
    data class Error(val error: ErrorCode) : CreateInventoryResult()
}
