package evlaria.location.geofence;

import androidx.annotation.NonNull;

/**
 * Told which geofences the platform really added and removed.
 */
public interface GeofenceStatusMonitor {
    void onGeofenceAdded(@NonNull BringgGeofence geofence);

    void onGeofenceRemoved(@NonNull String geofenceId);

    void onGeofencesCleared();
}
