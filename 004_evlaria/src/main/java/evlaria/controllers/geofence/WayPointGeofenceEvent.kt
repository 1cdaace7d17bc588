package evlaria.controllers.geofence

import evlaria.location.geofence.WayPointTransitionData
import evlaria.models.Task
import evlaria.models.Waypoint

/**
 * Geofence event model which includes way point transition data an related entities.
 */
data class WayPointGeofenceEvent(
        val wayPointTransitionData: WayPointTransitionData,
        val task: Task,
        val waypoint: Waypoint)
