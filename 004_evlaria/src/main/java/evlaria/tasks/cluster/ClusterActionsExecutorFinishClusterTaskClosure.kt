/*
 * Hands one waypoint's finished inventory-editing result back to the executor, together with the
 * task, item set, waypoint maps and outer result callback captured when the closure was built.
 */
package evlaria.tasks.cluster

import evlaria.content.ResultCallback
import evlaria.driver.model.result.ClusterActionResult
import evlaria.driver.model.result.FinishInventoryEditingResult
import evlaria.models.InventoryItem
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint

internal class ClusterActionsExecutorFinishClusterTaskClosure(
    private val waypoint: Waypoint,
    private val executor: ClusterActionsExecutor,
    ignoredMap: HashMap<Long, Task>,
    private val task: Task,
    private val inventory: LinkedHashSet<Item>,
    private val map: HashMap<Waypoint, MutableList<InventoryItem>>,
    private val finishResults: HashMap<Waypoint, FinishInventoryEditingResult>,
    private val result: ResultCallback<ClusterActionResult>
) :
    ResultCallback<FinishInventoryEditingResult> {
    override fun onResult(value: FinishInventoryEditingResult) {
        // The constructor's map and callback references are passed on unchanged; this closure
        // keeps no state of its own beyond what it was given.
        executor.onInventoryEditFinished(
            task,
            inventory,
            waypoint,
            value,
            map,
            finishResults,
            result
        )
    }
}
