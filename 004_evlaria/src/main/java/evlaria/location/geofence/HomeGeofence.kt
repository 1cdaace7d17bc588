package evlaria.location.geofence

/**
 * A geofence around one of the driver's homes; its request id tells enter from exit, and the
 * home's own from the one that wakes the beacon scan.
 */
class HomeGeofence(
    override val homeId: Long,
    requestId: String,
    latitude: Double,
    longitude: Double,
    radius: Float,
    transitionType: Int
) : BringgGeofence(requestId, latitude, longitude, radius, transitionType, false) {

    override val id: Long get() = homeId

    override fun isHomeGeofence(): Boolean = true
}
