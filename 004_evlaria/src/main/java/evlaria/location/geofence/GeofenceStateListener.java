package evlaria.location.geofence;

import androidx.annotation.NonNull;

/**
 * Told of the waypoint geofence transitions the geofence handler decided to act on: an automatic
 * check-in or check-out, or an alert to the driver.
 */
public interface GeofenceStateListener {
    void onEnterTransition(@NonNull WayPointTransitionData transitionData);

    void onExitTransition(@NonNull WayPointTransitionData transitionData);

    void onTransitionAlertAvailable(@NonNull WayPointTransitionData transitionData);
}
