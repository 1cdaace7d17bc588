package evlaria.driver.model.result

import evlaria.models.Inventory
import evlaria.models.Waypoint
import evlaria.models.configuration.InventoryActionItem

/**
 * Responses for cluster action API methods.
 */
sealed class ClusterActionResult {
    /**
     * Status codes that will be returned as errors when doing a cluster waypoint action.
     */
    enum class ErrorCode {
        /**
         * There is no login session.
         */
        NOT_LOGGED_IN,

        /**
         * The driver is not online.
         */
        NOT_ONLINE,

        /**
         * Task is not found.
         */
        TASK_NOT_FOUND,

        /**
         * Task is invalid.
         */
        INVALID_TASK,

        /**
         * Inventory items not collected.
         */
        NO_ITEMS_COLLECTED
    }

    /**
     * Successful response that will be returned for a cluster waypoint operation.
     *
     * This response will return the completed waypoints.
     */
    data class Success(
        val completedWaypoints: Collection<Waypoint>
    ) : ClusterActionResult()

    /**
     * Response that will be returned if there are uncollected inventory required to be collected so that a
     * cluster waypoint operation can be successful.
     *
     *  This response will return a [InventoryActionItem] collection organized by inventory mapped against each taskId
     */
    data class RequiredActions(
        val requiredActions: Map<TaskId, Map<Inventory, Collection<InventoryActionItem>>>
    ) : ClusterActionResult()

    /**
     * Response that will be returned if there are remaining inventory to be collected.
     */
    data class RemainingItems(
        val items: Collection<Inventory>
    ) : ClusterActionResult()

    /**
     * Response that will be returned if there are remaining inventory to be collected.
     *
     * This response will return a list of inventory items mapped against each taskId .
     */
    data class RemainingWaypointItems(
        val waypointItemsMap: Map<TaskId, Collection<Inventory>>
    ) : ClusterActionResult()

    /**
     * Response that returns the completed waypoint ids mapped against each taskId.
     */
    data class DoneClusterWaypoints(
        val completedTaskWaypoints: Map<TaskId, Collection<WaypointId>>
    ) : ClusterActionResult()

    /**
     * Response that will be returned if there is any error during cluster waypoint operation.
     */
    data class Error(
        val error: ErrorCode
    ) : ClusterActionResult()
}
