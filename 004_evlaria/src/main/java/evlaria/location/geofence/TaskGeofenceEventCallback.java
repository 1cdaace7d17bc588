package evlaria.location.geofence;

import androidx.annotation.NonNull;

import evlaria.location.regiondetection.SmartAlertData;

/**
 * Receives the task geofence transitions the smart alert confirmed, and keeps what became of them.
 */
public interface TaskGeofenceEventCallback {
    void onGeofenceHandled(@NonNull TaskGeofence geofence, long triggeredAt, @NonNull SmartAlertData smartAlertData);

    void addTaskGeofenceEventExecutor(long taskId, @NonNull TaskGeofenceEventExecutor listener);

    @NonNull
    GeofenceTimeline getGeofenceTimeline(long wayPointId);
}
