package evlaria.location.geofence;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.List;

/**
 * Registers, looks up and removes geofences tied to tasks and waypoints.
 */
public interface GeofenceProvider {
    boolean hasOngoingSmartAlert(long wayPointId);
    TaskGeofence getGeofenceOfWayPoint(long wayPointId);
    BringgGeofence getGeofenceById(@NonNull String requestId);
    void registerGeofences(@NonNull List<? extends BringgGeofence> geofences);
    void registerGeofence(@NonNull TaskGeofence geofence);

    /**
     * Requests the related {@link BringgGeofence} to drop its record.
     *
     * @param wayPointId used to pinpoint the specific {@link TaskGeofence}.
     */
    void removeGeofencesForWayPoint(long wayPointId);
    /**
     * Removes the task's geofences, except home geofences and those needed for silent reports.
     */
    void removeGeofencesForTask(long taskId);

    /**
     * Removes the waypoint's geofence without the filtering applied by removeGeofencesForWayPoint.
     */
    void removeSilentGeofence(long wayPointId);
    @NonNull Collection<BringgGeofence> getCurrentGeofences();
    @NonNull Collection<String> getCurrentGeofenceIds();

    int getCurrentGeofenceCount();

    String printCurrentGeofenceIds();
}
