package evlaria.customer.controllers

import evlaria.controllers.geofence.GeofenceHandsFreeController
import evlaria.controllers.geofence.WayPointGeofenceEvent
import evlaria.customer.CustomerAsDriverImplementor
import evlaria.logging.BringgLog
import evlaria.logging.LogTag.GEOFENCE_TRIGGERED
import evlaria.providers.ConfigProvider
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.LeaveWaypointResult
import evlaria.tasks.WaypointActions

/**
 * Hands-free for the active customer: a waypoint's geofence arrives or leaves it when the waypoint
 * (or, where it says nothing, the configuration) allows it, and the active task follows the result.
 */
class CustomerSdkHandsFreeController(
    private val configProvider: ConfigProvider,
    waypointActions: WaypointActions,
    private val activeCustomerActions: CustomerAsDriverImplementor
) : GeofenceHandsFreeController(waypointActions) {

    override fun allowAutoArrive(event: WayPointGeofenceEvent) =
        event.waypoint.isAutoCheckIn ?: configProvider.configuration.shouldAutoCheckIn()

    override fun onAutoArriveResult(event: WayPointGeofenceEvent, result: ArriveWaypointResult) {
        BringgLog.info(GEOFENCE_TRIGGERED, "auto arrive result=$result, taskId=${event.task.id}")
        activeCustomerActions.onHandsFreeTransition(event.task.id)
    }

    override fun allowAutoLeave(event: WayPointGeofenceEvent) =
        event.waypoint.isAutoCheckout ?: configProvider.configuration.shouldAutoCheckout()

    override fun onAutoLeaveResult(event: WayPointGeofenceEvent, result: LeaveWaypointResult) {
        BringgLog.info(GEOFENCE_TRIGGERED, "auto leave result=$result, taskId=${event.task.id}")
        activeCustomerActions.onHandsFreeTransition(event.task.id)
    }

    override fun onGeofenceTriggered(event: WayPointGeofenceEvent) {
        // the customer SDK has no screen to show a geofence alert on
        BringgLog.info(GEOFENCE_TRIGGERED, "geofence alert not shown, transition=${event.wayPointTransitionData}")
    }
}
