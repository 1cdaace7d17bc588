package evlaria.driver.model.result

import evlaria.models.Inventory
import evlaria.models.Waypoint
import evlaria.models.configuration.InventoryActionItem

/**
 * Result of a pickup operation on waypoints
 */
public sealed class PickupActionResult {

    /**
     * The public error set is narrower than the cluster result's error set, so several cluster
     * codes collapse into one value here and callers cannot tell them apart.
     */
    public enum class ErrorCode {
        /** The user is not logged in */
        NOT_LOGGED_IN,

        /** The user is not online */
        NOT_ONLINE,

        /** You have not picked up any items for the list of waypoint ids */
        NO_ITEMS_COLLECTED,

        /** The waypoint ids could not be resolved to a valid task */
        INVALID_IDS;

        /**
         * This companion is internal, so the mapping from cluster error codes stays out of the
         * public API.
         */
        companion object {
            /**
             * The when is exhaustive over the enum with no else branch, so adding a cluster error
             * code fails to compile until it is mapped here.
             */
            internal fun from(result: ClusterActionResult.ErrorCode) = when (result) {
                ClusterActionResult.ErrorCode.NOT_LOGGED_IN -> NOT_LOGGED_IN
                ClusterActionResult.ErrorCode.NOT_ONLINE -> NOT_ONLINE
                // Task lookup errors are reported as invalid ids
                ClusterActionResult.ErrorCode.TASK_NOT_FOUND,
                ClusterActionResult.ErrorCode.INVALID_TASK -> INVALID_IDS
                // Only NO_ITEMS_COLLECTED and the login and online codes pass through one to one;
                // task lookup failures surface as INVALID_IDS.
                ClusterActionResult.ErrorCode.NO_ITEMS_COLLECTED -> NO_ITEMS_COLLECTED
            }
        }
    }

    /**
     * Waypoints flagged as DONE by the operation
     */
    public data class Success(val completedWaypoints: Collection<Waypoint>) : PickupActionResult()

    /**
     * Required actions, such as Scan or Manual Input, before the operation can be completed
     */
    public data class RequiredActions(val requiredActions: Map<WaypointId, Map<Inventory, Collection<InventoryActionItem>>>) : PickupActionResult()

    /**
     * List of items to be collected when completing a pickup where all items should be collected
     * @property items the items that need to be collected
     */
    public data class RemainingItems(val items: Collection<Inventory>) : PickupActionResult()

    /**
     * Map of [Waypoint] [WaypointId] to items to be collected when completing a pickup for the waypoints
     * @property waypointItemsMap mapping from waypoint id to the items not yet collected
     */
    public data class RemainingWaypointItems(val waypointItemsMap: Map<WaypointId, Collection<Inventory>>) : PickupActionResult()

    /**
     * If operation was done on waypoints belonging to Cluster Task – these waypoints are flagged as
     * DONE by the operation or already were done
     * @property completedTaskWaypoints Map from Task id to completed waypoint ids
     */
    public data class DoneClusterWaypoints(val completedTaskWaypoints: Map<TaskId, Collection<WaypointId>>) : PickupActionResult()

    /**
     * @property missingWaypoints waypoint ids that cannot be found or does not belong to any task.
     */
    public data class InvalidWaypointIds(val missingWaypoints: Collection<WaypointId>) : PickupActionResult()

    /**
     * The operation encountered an error. Check [ErrorCode]
     */
    public data class Error(val error: ErrorCode) : PickupActionResult()

    companion object {
        /**
         * The when has no else branch, so a new cluster result subclass must be mapped here before
         * this compiles. InvalidWaypointIds is never produced by this conversion, only by other
         * paths.
         */
        internal fun from(result: ClusterActionResult): PickupActionResult = when (result) {
            is ClusterActionResult.Success -> Success(result.completedWaypoints)
            is ClusterActionResult.DoneClusterWaypoints -> DoneClusterWaypoints(result.completedTaskWaypoints)
            is ClusterActionResult.RemainingItems -> RemainingItems(result.items)
            is ClusterActionResult.RemainingWaypointItems -> RemainingWaypointItems(result.waypointItemsMap)
            is ClusterActionResult.RequiredActions -> RequiredActions(result.requiredActions)
            is ClusterActionResult.Error -> Error(ErrorCode.from(result.error))
        }
    }
}
