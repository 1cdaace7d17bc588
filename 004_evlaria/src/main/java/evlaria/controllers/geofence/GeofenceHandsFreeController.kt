/*
 * Observes geofence events and turns enter and exit transitions into automatic arrive or leave
 * actions on a waypoint, and calls a plain trigger hook otherwise. Subclasses decide whether to
 * act through allowAutoArrive and allowAutoLeave. They receive the asynchronous outcome through
 * the result hooks, each paired with the event that started it.
 */
package evlaria.controllers.geofence

import androidx.lifecycle.Observer
import evlaria.content.ResultCallback
import evlaria.location.geofence.WayPointTransitionData
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.LeaveWaypointResult
import evlaria.tasks.WaypointActions
import evlaria.util.event.Event

/**
 * Controller which is responsible to handle any geofence event (enter, exit or transition available event).
 *
 * When using geofence, will handle and to automatically arrive/leave waypoints base on the current configuration.
 */
abstract class GeofenceHandsFreeController(val waypointActions: WaypointActions) : Observer<Event<WayPointGeofenceEvent>> {

    abstract fun allowAutoArrive(event: WayPointGeofenceEvent): Boolean
    abstract fun onAutoArriveResult(event: WayPointGeofenceEvent, result: ArriveWaypointResult)
    abstract fun allowAutoLeave(event: WayPointGeofenceEvent): Boolean
    abstract fun onAutoLeaveResult(event: WayPointGeofenceEvent, result: LeaveWaypointResult)
    abstract fun onGeofenceTriggered(event: WayPointGeofenceEvent)

    override fun onChanged(geofenceEvent: Event<WayPointGeofenceEvent>) {
        // Content that was already consumed comes back as null and is dropped, so one geofence
        // event drives at most one action even when several observers see it.
        val event = geofenceEvent.contentIfNotHandled ?: return

        val wayPointData = event.wayPointTransitionData
        // allowAutoArrive is consulted only for enter transitions; an enter transition it refuses
        // falls through to onGeofenceTriggered, not to the leave branch.
        if (wayPointData.isEnterTransition && allowAutoArrive(event)) {
            waypointActions.arriveToWayPoint(wayPointData.taskId, wayPointData.waypointId, wayPointData.currentTriggerActionType, null, object : ResultCallback<ArriveWaypointResult> {
                override fun onResult(result: ArriveWaypointResult) {
                    // The captured event is handed back with the result so the subclass can match
                    // the outcome to its task and waypoint.
                    onAutoArriveResult(event, result)
                }
            })
        } else if (wayPointData.isExitTransition && allowAutoLeave(event)) {
            waypointActions.leaveWayPoint(wayPointData.taskId, wayPointData.waypointId, wayPointData.currentTriggerActionType, null, object : ResultCallback<LeaveWaypointResult> {
                override fun onResult(result: LeaveWaypointResult) {
                    onAutoLeaveResult(event, result)
                }
            })
        } else {
            // Transition alert or not waiting for auto arrive/leave result
            onGeofenceTriggered(event)
        }
    }

}
