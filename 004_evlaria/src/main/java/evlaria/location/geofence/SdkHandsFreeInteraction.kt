package evlaria.location.geofence

import evlaria.BringgSDKClient
import evlaria.controllers.geofence.GeofenceHandsFreeController
import evlaria.controllers.geofence.WayPointGeofenceEvent
import evlaria.controllers.geofence.WaypointGeofenceEvents
import evlaria.logging.BringgLog
import evlaria.logging.LogTag.GEOFENCE_TRIGGERED
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.LeaveWaypointResult

/**
 * The hands-free interaction of an SDK with no app screens: once a task starts, the SDK's own
 * waypoint geofence events are observed (for the owner, the SDK's process-wide holder, so for good),
 * unless something already observes them (the active customer's controller, or a host's), and a
 * transition the geofence handler checks in or out automatically arrives at or leaves the waypoint.
 */
class SdkHandsFreeInteraction(
    sdkClient: BringgSDKClient,
    private val geofenceEventHandler: GeofenceEventHandler,
    private val geofenceEvents: WaypointGeofenceEvents,
    @Suppress("unused") owner: Any
) : GeofenceHandsFreeController(sdkClient.waypointActions), HandsFreeInteraction {

    override fun onTaskStarted(taskId: Long) {
        if (!geofenceEvents.geofenceEvents.hasObservers()) {
            geofenceEvents.geofenceEvents.observeForever(this)
        }
    }

    override fun allowAutoArrive(event: WayPointGeofenceEvent) =
        geofenceEventHandler.isAutoHandled(event.wayPointTransitionData)

    override fun onAutoArriveResult(event: WayPointGeofenceEvent, result: ArriveWaypointResult) {
        BringgLog.info(GEOFENCE_TRIGGERED, "auto arrive result=$result, taskId=${event.task.id}")
    }

    override fun allowAutoLeave(event: WayPointGeofenceEvent) =
        geofenceEventHandler.isAutoHandled(event.wayPointTransitionData)

    override fun onAutoLeaveResult(event: WayPointGeofenceEvent, result: LeaveWaypointResult) {
        BringgLog.info(GEOFENCE_TRIGGERED, "auto leave result=$result, taskId=${event.task.id}")
    }

    override fun onGeofenceTriggered(event: WayPointGeofenceEvent) {
        // no screen to show a geofence alert on
        BringgLog.info(GEOFENCE_TRIGGERED, "geofence alert not shown, transition=${event.wayPointTransitionData}")
    }
}
