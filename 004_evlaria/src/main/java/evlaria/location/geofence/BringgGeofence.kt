package evlaria.location.geofence

import com.google.android.gms.location.Geofence

/**
 * A circle the SDK watches the device enter or leave: around a task's stop or a home.
 */
open class BringgGeofence(
    val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val transitionType: Int,
    val isSilent: Boolean
) {
    /** The id of what the geofence is around: the task for a stop, the home for a home. */
    open val id: Long get() = 0L

    open val homeId: Long get() = 0L

    open val taskId: Long get() = 0L

    open val wayPointId: Long get() = 0L

    /** What found the transition: the platform's geofencing, or the GPS location ("gps"). */
    var triggerType: String = "geofence"

    open fun isTaskGeofence(): Boolean = false

    open fun isHomeGeofence(): Boolean = false

    fun isEnterTransition(): Boolean = transitionType and Geofence.GEOFENCE_TRANSITION_ENTER != 0

    fun isExitTransition(): Boolean = transitionType and Geofence.GEOFENCE_TRANSITION_EXIT != 0

    override fun equals(other: Any?): Boolean =
        other is BringgGeofence && other.requestId == requestId && other.transitionType == transitionType

    override fun hashCode(): Int = requestId.hashCode() * 31 + transitionType

    override fun toString(): String =
        "${javaClass.simpleName}{requestId=$requestId, lat=$latitude, lng=$longitude, radius=$radius, transition=$transitionType}"

    companion object {
        /** The geofence as the GPS location (not the platform's geofencing) found it crossed. */
        @JvmStatic
        fun gpsGeofence(geofence: BringgGeofence): BringgGeofence = when (geofence) {
            is HomeGeofence -> HomeGeofence(geofence.homeId, geofence.requestId, geofence.latitude, geofence.longitude,
                geofence.radius, geofence.transitionType)
            is TaskGeofence -> TaskGeofence(geofence.taskId, geofence.wayPointId, geofence.latitude, geofence.longitude,
                geofence.radius, geofence.transitionType, geofence.isSilent)
            else -> BringgGeofence(geofence.requestId, geofence.latitude, geofence.longitude, geofence.radius,
                geofence.transitionType, geofence.isSilent)
        }.also { it.triggerType = "gps" }
    }
}
