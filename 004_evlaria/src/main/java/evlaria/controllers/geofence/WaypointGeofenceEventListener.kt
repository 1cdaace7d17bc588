package evlaria.controllers.geofence

import evlaria.location.geofence.WayPointTransitionData
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.LeaveWaypointResult

/**
 * Listener that implemented by controller which is responsible to handle waypoint geofence events.
 */
interface WaypointGeofenceEventListener {
    /**
     * Triggered when the controller should handle a geofence event - track geofence transition event.
     */
    fun onWaypointGeofenceTriggered(transitionData: WayPointTransitionData)

    /**
     * Triggered when the controller arrived to a way point as result of a triggered geofence event.
     * @param transitionData Original transition data that was tracked by geofence.
     * @param taskActionResult Arrive request to the server result.
     */
    fun onAutoArriveWaypointResult(transitionData: WayPointTransitionData, taskActionResult: ArriveWaypointResult)

    /**
     * Triggered when the controller leaved the way point as result of a triggered geofence event.
     * @param transitionData Original transition data that was tracked by geofence.
     * @param leaveWaypointResult Leave request to the server result.
     */
    fun onAutoLeaveWaypointResult(transitionData: WayPointTransitionData, leaveWaypointResult: LeaveWaypointResult)
}
