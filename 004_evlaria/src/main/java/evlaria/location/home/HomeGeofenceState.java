/*
 * Names four enter and exit states for a home's geofence and beacon ranges.
 */
package evlaria.location.home;

public enum HomeGeofenceState {
    EXIT_HOME_BEACON_RANGE,
    ENTERED_HOME_GEOFENCE_RANGE,
    EXIT_HOME_GEOFENCE_RANGE,
    ENTERED_HOME_BEACON_RANGE
}
