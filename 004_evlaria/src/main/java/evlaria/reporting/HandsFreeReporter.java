package evlaria.reporting;

import androidx.annotation.Nullable;

import evlaria.location.geofence.GeofenceTimeline;

/**
 * Reports how a waypoint's geofence transition compares with the driver's own check-in or
 * check-out (actionType 1 or 2), and how far from the waypoint the driver was (-1 when unknown).
 */
public interface HandsFreeReporter {
    void reportGeofenceTimeline(@Nullable GeofenceTimeline geofenceTimeline, int type, int actionType, float distance);
}
