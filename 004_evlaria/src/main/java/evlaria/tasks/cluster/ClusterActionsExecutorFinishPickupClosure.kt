/*
 * Finishes a pickup across waypoints by grouping the items per waypoint and closing each group's
 * inventory editing. It then posts one combined PickupActionResult to the LiveData once the last
 * waypoint has a result. Waypoints whose task is missing get an error entry instead of an editing
 * call.
 */
package evlaria.tasks.cluster

import androidx.lifecycle.MutableLiveData
import evlaria.driver.model.result.FinishInventoryEditingResult
import evlaria.driver.model.result.PickupActionResult
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint

internal class ClusterActionsExecutorFinishPickupClosure(
    private val executor: ClusterActionsExecutor,
    private val inventory: Collection<Item>,
    private val finishResults: MutableLiveData<PickupActionResult>
) : Runnable {
    override fun run() {
        // taskMap is looked up by the waypoint's taskId; if inventoryWpMap is empty the loop never
        // runs and nothing is posted.
        val (inventoryWpMap, taskMap) = executor.splitInventoryByWaypoint(inventory)
        val resultsMap = HashMap<Waypoint, FinishInventoryEditingResult>(inventory.size)
        // Results are posted once every waypoint has one
        inventoryWpMap.forEach { (waypoint, items) ->
            if (taskMap[waypoint.taskId] == null) {
                // Recorded at once, so a missing task still counts toward the completion check
                // below.
                resultsMap[waypoint] = FinishInventoryEditingResult.Error(FinishInventoryEditingResult.ErrorCode.TASK_NOT_FOUND)
                if (resultsMap.size == inventoryWpMap.size) {
                    finishResults.postValue(
                        executor.executeFinishPickup(
                            resultsMap,
                            inventoryWpMap,
                            inventory
                        )
                    )
                }
            } else {
                executor.inventoryActions.finishInventoryEditing(waypoint, items) {
                    resultsMap[waypoint] = it
                    // Whichever entry fills the map last triggers the post, whether a synchronous
                    // error or a callback. With three waypoints, the post happens when the third
                    // result lands.
                    if (resultsMap.size == inventoryWpMap.size) {
                        finishResults.postValue(
                            executor.executeFinishPickup(
                                resultsMap,
                                inventoryWpMap,
                                inventory
                            )
                        )
                    }
                }
            }
        }
    }
}
