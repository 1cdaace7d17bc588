/*
 * Builds the home geofences from the current configuration on each getGeofences call; nothing is
 * kept between calls.
 */
package evlaria.location.geofence

import com.google.android.gms.location.Geofence
import evlaria.location.home.HomeBaseGeofenceManager
import evlaria.providers.ConfigProvider

/**
 * The geofences of the driver's homes: an enter and an exit geofence per home, and, for homes
 * with beacons, a wider pair that wakes the beacon scan.
 */
class HomeGeofenceGenerator(private val configProvider: ConfigProvider) {

    fun getGeofences(): List<HomeGeofence> {
        val configuration = configProvider.configuration
        // Enter and exit have separate configured radii; with a 100 m check-in and a 200 m
        // check-out radius, moving between 100 and 200 m from home crosses neither circle.
        val enterRadius = configuration.homeCheckInRadius.toFloat()
        val exitRadius = configuration.homeCheckoutRadius.toFloat()
        // flatMap yields two geofences per home and four for a beacon-enabled one; each id is a
        // prefix plus the home id, so the four differ.
        return configuration.homeList.flatMap { home ->
            val geofences = mutableListOf(
                HomeGeofence(home.id, HomeBaseGeofenceManager.HOME_ENTER_GEOFENCE_PREFIX + home.id, home.lat, home.lng,
                    enterRadius, Geofence.GEOFENCE_TRANSITION_ENTER),
                HomeGeofence(home.id, HomeBaseGeofenceManager.HOME_EXIT_GEOFENCE_PREFIX + home.id, home.lat, home.lng,
                    exitRadius, Geofence.GEOFENCE_TRANSITION_EXIT)
            )
            if (home.isBeaconEnabled) {
                // Both beacon geofences share one radius taken from the home's beacon config.
                val beaconRadius = home.beaconConfig.safeGeofenceRadiusForBeacon.toFloat()
                geofences += HomeGeofence(home.id, HomeBaseGeofenceManager.HOME_ENTER_FOR_BEACON_PREFIX + home.id, home.lat,
                    home.lng, beaconRadius, Geofence.GEOFENCE_TRANSITION_ENTER)
                geofences += HomeGeofence(home.id, HomeBaseGeofenceManager.HOME_EXIT_FOR_BEACON_PREFIX + home.id, home.lat,
                    home.lng, beaconRadius, Geofence.GEOFENCE_TRANSITION_EXIT)
            }
            geofences
        }
    }
}
