/*
 * Declares the waypoint calls for a task. Arrive and leave take an action type and optional JSON
 * extras. Results come back through a ResultCallback, except updateWaypoint, which returns
 * LiveData, and checkoutActivityTypeChosen, which returns nothing.
 */
package evlaria.tasks

import androidx.lifecycle.LiveData
import com.google.gson.JsonObject
import evlaria.content.ResultCallback
import evlaria.driver.model.result.WaypointUpdateResult
import evlaria.models.WayPointUpdatedDataFromApp

/**
 * Waypoint actions: arrive (check-in), leave (check-out), eta and data updates.
 */
interface WaypointActions {
    fun arriveToWayPoint(taskId: Long, wayPointId: Long, type: Int, serverRequestExtras: JsonObject?,
                         callback: ResultCallback<ArriveWaypointResult>)

    fun leaveWayPoint(taskId: Long, wayPointId: Long, type: Int, serverRequestExtras: JsonObject?,
                      callback: ResultCallback<LeaveWaypointResult>)

    fun updateWaypointEta(taskId: Long, wayPointId: Long, etaMillis: Long, callback: ResultCallback<UpdateOperationResult>)

    fun checkoutActivityTypeChosen(taskId: Long, waypointId: Long)

    fun updateWaypoint(updateData: WayPointUpdatedDataFromApp): LiveData<WaypointUpdateResult>
}
