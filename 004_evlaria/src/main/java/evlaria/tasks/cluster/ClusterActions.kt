package evlaria.tasks.cluster

import androidx.lifecycle.LiveData
import evlaria.content.ResultCallback
import evlaria.driver.model.result.ClusterActionResult
import evlaria.driver.model.result.PickupActionResult
import evlaria.models.tasks.Waypoint

/**
 * Actions on cluster tasks and their waypoints. Pickup steps return LiveData that carries the
 * result. Finishing a task reports through a callback, and finishing waypoints returns nothing.
 */
interface ClusterActions {
    fun startPickup(waypoints: Collection<Waypoint>): LiveData<PickupActionResult>
    fun arrivePickup(waypoints: Collection<Waypoint>): LiveData<PickupActionResult>
    fun finishPickup(waypoints: Collection<Waypoint>): LiveData<PickupActionResult>

    /**
     * Finish a cluster task
     * @param taskId target cluster task id
     * @param callback callback to be notified of task finish result
     */
    fun finishClusterTask(taskId: Long, callback: ResultCallback<ClusterActionResult>)

    /**
     * Finish clustered waypoints
     * @param taskWaypointIds map of <task id> - list of <waypointId> that belong to this task id, that should be completed
     */
    fun finishClusterWaypoints(taskWaypointIds: Map<Long, Collection<Long>>)
}
