package evlaria.location.reporting

import evlaria.analytics.events.LocationEvent
import evlaria.connection.http.api.ApiManager
import evlaria.location.activityDetection.ParkingDrivingStateListener
import evlaria.location.geofence.GeofenceProvider
import evlaria.location.home.HomeStateProvider
import evlaria.logging.BringgLog
import evlaria.providers.ConfigProvider
import evlaria.providers.ShiftStateProvider
import evlaria.util.Executors

/**
 * Reports to analytics when the driver parks and drives off (away from home), while on shift.
 */
class LocationEventAnalyticsReporter(
    @Suppress("unused") configProvider: ConfigProvider,
    private val homeStateProvider: HomeStateProvider,
    private val shiftStateProvider: ShiftStateProvider,
    @Suppress("unused") geofenceProvider: GeofenceProvider,
    private val api: ApiManager,
    private val executors: Executors
) : ParkingDrivingStateListener {

    override fun onDrivingDetected(mechanism: String) {
        report(LocationEvent.Type.STOP_PARKING, mechanism)
    }

    override fun onParkingDetected(mechanism: String) {
        report(LocationEvent.Type.START_PARKING, mechanism)
    }

    private fun report(type: LocationEvent.Type, mechanism: String) {
        if (!shiftStateProvider.isOnShift || homeStateProvider.isInAnyHome) {
            return
        }
        val event = LocationEvent(type, mechanism)
        BringgLog.info("LocationEventAnalyticsReporter", "location event=$event")
        executors.network().execute { api.reportLocationEvents(listOf(event)) }
    }
}
