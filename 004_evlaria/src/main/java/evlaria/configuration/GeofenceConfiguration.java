package evlaria.configuration;

/**
 * The radii of the geofences around homes and stops, in meters.
 */
public interface GeofenceConfiguration {
    int getHomeCheckInRadius();

    int getHomeCheckoutRadius();

    int getCheckInGeofenceRadius();

    int getCheckoutGeofenceRadius();

    boolean useSmartAlerts();
}
