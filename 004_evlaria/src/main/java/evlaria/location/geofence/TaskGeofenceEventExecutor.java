package evlaria.location.geofence;

import androidx.annotation.NonNull;

/**
 * Handles a task's waypoint geofence transition in its own way; true means it was handled and
 * nothing else should be done with it.
 */
public interface TaskGeofenceEventExecutor {
    boolean handleWayPointGeofence(@NonNull WayPointTransitionData transitionData);
}
