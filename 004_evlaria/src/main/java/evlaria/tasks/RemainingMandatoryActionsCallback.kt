/*
 * Collects every remaining mandatory action for a waypoint. It starts from the task-level actions
 * it receives, then asks the inventory actions provider about each inventory that is not rejected.
 * The wrapped callback is called once with the combined list after every queried inventory has
 * answered. Inventory actions are appended in the order their replies arrive.
 */
package evlaria.tasks

import evlaria.content.ResultCallback
import evlaria.models.configuration.InventoryActionItem
import evlaria.models.configuration.TaskActionItem
import evlaria.models.tasks.Waypoint

internal class RemainingMandatoryActionsCallback(private val executor: WaypointActionsExecutor,
                                        private val waypoint: Waypoint,
                                        private val callback: ResultCallback<Collection<TaskActionItem>>) :
        ResultCallback<Collection<TaskActionItem>> {

    override fun onResult(taskActionItems: Collection<TaskActionItem>) {
        val mandatoryActions = mutableListOf<TaskActionItem>()
        mandatoryActions.addAll(taskActionItems)

        // Fully rejected inventories, and drop-off inventories rejected by their pickup item, are
        // left out, so they neither add actions nor count toward the replies awaited.
        val flattenInventories = waypoint.flattenedInventoryList
                .filterNot { inventory -> inventory.isFullyRejected || inventory.isDropOffInventoryRejectedByPickupItem }

        if (flattenInventories.isEmpty()) {
            //waypoint has no non-rejected inventories - return the task actions as they are
            callback.onResult(mandatoryActions)
            return
        }

        //there is at least 1 inventory - fetch all mandatory inventory actions
        var inventorySize = flattenInventories.size
        for (inventory in flattenInventories) {
            executor.inventoryActionsProvider.getRemainingMandatoryInventoryActions(inventory, object : ResultCallback<Collection<InventoryActionItem>> {
                override fun onResult(result: Collection<InventoryActionItem>) {
                    mandatoryActions.addAll(result)
                    // A countdown shared by all replies: with 3 inventories it goes 2, 1, 0, and
                    // only the third reply delivers the list.
                    if (--inventorySize == 0) {
                        //all inventories are processed
                        callback.onResult(mandatoryActions)
                    }
                }
            })
        }
    }
}
