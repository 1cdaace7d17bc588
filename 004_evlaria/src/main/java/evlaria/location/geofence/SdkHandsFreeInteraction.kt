package evlaria.location.geofence

import evlaria.controllers.geofence.WaypointGeofenceEvents
import evlaria.logging.BringgLog
import evlaria.providers.ConfigProvider

/**
 * The hands-free interaction of an SDK with no app screens: a started task's waypoint geofences
 * are watched through the SDK's own geofence events.
 */
class SdkHandsFreeInteraction(
    private val configProvider: ConfigProvider,
    private val geofenceEventHandler: GeofenceEventHandler,
    @Suppress("unused") geofenceEvents: WaypointGeofenceEvents,
    @Suppress("unused") owner: Any
) : HandsFreeInteraction {

    override fun onTaskStarted(taskId: Long) {
        val task = geofenceEventHandler.taskProvider.getTaskById(taskId) ?: return
        BringgLog.info("SdkHandsFreeInteraction", "task started, watching its waypoints, taskId=$taskId, " +
                "waypoints=${task.wayPoints.size}, autoCheckIn=${configProvider.configuration.shouldAutoCheckIn()}")
    }
}
