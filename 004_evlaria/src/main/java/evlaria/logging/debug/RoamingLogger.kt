package evlaria.logging.debug

import android.location.Location
import com.google.android.gms.location.LocationListener
import evlaria.logging.BringgLog

/**
 * Debug log of a driver's roaming, on when the roaming debug logs feature flag is: each location
 * with the time since the last one, and each got home and left home.
 */
object RoamingLogger : LocationListener {
    private const val TAG = "RoamingLogger"
    private var lastLocation: Location? = null

    override fun onLocationChanged(location: Location) {
        val last = lastLocation
        val moved = if (last == null) 0f else last.distanceTo(location)
        val seconds = if (last == null) 0L else (location.time - last.time) / 1000
        BringgLog.debug(TAG, "location ${location.latitude},${location.longitude} accuracy=${location.accuracy}, moved=${moved}m in ${seconds}s")
        lastLocation = location
    }

    fun onGotHome() {
        BringgLog.info(TAG, "got home at $lastLocation")
    }

    fun onLeftHome() {
        BringgLog.info(TAG, "left home at $lastLocation")
    }
}
