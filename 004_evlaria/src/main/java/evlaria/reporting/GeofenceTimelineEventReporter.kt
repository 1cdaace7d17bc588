package evlaria.reporting

import evlaria.analytics.events.GeofenceTimelineEvent
import evlaria.controllers.AnalyticsController
import evlaria.location.geofence.GeofenceTimeline
import evlaria.providers.ConfigProvider

/**
 * Sends the geofence timeline of a driver's check-in or check-out to analytics. The caller gives
 * no task or waypoint, so the event carries none (0).
 */
class GeofenceTimelineEventReporter(
    private val analyticsController: AnalyticsController,
    private val configProvider: ConfigProvider
) : HandsFreeReporter {

    override fun reportGeofenceTimeline(geofenceTimeline: GeofenceTimeline?, type: Int, actionType: Int, distance: Float) {
        val event = GeofenceTimelineEvent(0, 0, actionType, System.currentTimeMillis())
        event.addExtraProperties(type, geofenceTimeline ?: GeofenceTimeline.empty(), distance, configProvider.configuration)
        analyticsController.report(event)
    }
}
