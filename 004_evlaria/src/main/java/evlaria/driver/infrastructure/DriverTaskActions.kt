/*
 * Declares the driver's operations on tasks, waypoints and cluster pickups in two styles.
 * Accepting, rejecting and cancelling a task, and arriving at or leaving a waypoint, report
 * through a ResultCallback. Starting a task, grouping, ungrouping, waypoint and extras updates,
 * and the three pickup steps instead return a LiveData of their result. Callers must observe that
 * LiveData to get the outcome.
 */
package evlaria.driver.infrastructure

import androidx.lifecycle.LiveData
import evlaria.content.ResultCallback
import evlaria.driver.model.result.CreateGroupTaskResult
import evlaria.driver.model.result.ExtrasUpdateResult
import evlaria.driver.model.result.PickupActionResult
import evlaria.driver.model.result.TaskAcceptResult
import evlaria.driver.model.result.TaskRejectResult
import evlaria.driver.model.result.TaskStartResult
import evlaria.driver.model.result.UnGroupTaskResult
import evlaria.driver.model.result.WaypointArriveResult
import evlaria.driver.model.result.WaypointLeaveResult
import evlaria.driver.model.result.WaypointUpdateResult
import evlaria.models.WayPointUpdatedDataFromApp
import evlaria.tasks.TaskCancelResult
import org.json.JSONObject

/**
 * What the driver does with tasks, waypoints and cluster pickups.
 */
interface DriverTaskActions {
    fun acceptTask(taskId: Long, callback: ResultCallback<TaskAcceptResult>)
    fun startTask(taskId: Long): LiveData<TaskStartResult>
    fun arriveToWayPoint(wayPointId: Long, callback: ResultCallback<WaypointArriveResult>)
    fun leaveWayPoint(wayPointId: Long, callback: ResultCallback<WaypointLeaveResult>)
    /**
     * cancellationReason is required, and customReason may be null.
     */
    fun cancelTask(taskId: Long, cancellationReason: String, customReason: String?, callback: ResultCallback<TaskCancelResult>)
    fun rejectTask(taskId: Long, callback: ResultCallback<TaskRejectResult>)
    /**
     * Groups several tasks by id in one call, and unGroup takes a single task id. This asymmetry
     * is worth keeping in mind when changing either.
     */
    fun createGroup(taskIds: Collection<Long>): LiveData<CreateGroupTaskResult>
    fun unGroup(taskId: Long): LiveData<UnGroupTaskResult>
    fun updateWaypoint(updateData: WayPointUpdatedDataFromApp): LiveData<WaypointUpdateResult>
    /**
     * The three pickup steps each act on a collection of waypoint ids at once and share the
     * PickupActionResult type, so one observer shape serves start, arrive and finish.
     */
    fun startPickup(waypointIds: Collection<Long>): LiveData<PickupActionResult>
    fun arrivePickup(waypointIds: Collection<Long>): LiveData<PickupActionResult>
    fun finishPickup(waypointIds: Collection<Long>): LiveData<PickupActionResult>
    fun updateExtras(taskId: Long, updateExtras: JSONObject): LiveData<ExtrasUpdateResult>
}
