/*
 * Transition data for a task waypoint geofence. It carries the Task and Waypoint alongside the
 * TaskGeofence and alert data, always reports itself as a non-home transition, and names its event
 * "Hands Free". Equality and hashing cover all four fields.
 */
package evlaria.location.geofence;

import androidx.annotation.NonNull;

import evlaria.location.regiondetection.SmartAlertData;
import evlaria.models.tasks.Task;
import evlaria.models.tasks.Waypoint;

public class WayPointTransitionData extends TransitionData {
    @NonNull public final Task task;
    @NonNull public final Waypoint waypoint;

    /**
     * The constructor accepts only a TaskGeofence, and the geofence field is final, so the casts
     * in getTransitionTaskId and getTransitionWayPointId cannot fail for objects built here.
     */
    public WayPointTransitionData(@NonNull TaskGeofence geofence, @NonNull Task task, @NonNull Waypoint waypoint, @NonNull SmartAlertData alertData) {
        super(geofence, alertData);
        this.task = task;
        this.waypoint = waypoint;
    }

    @NonNull
    public Task getTask() {
        return task;
    }

    public long getWaypointId() {
        return waypoint.getId();
    }

    /**
     * Task ids come from three sources: the waypoint here, the Task in getTaskId, and the geofence
     * in getTransitionTaskId. Nothing in this class checks that they agree.
     */
    public long getWaypointTaskId() {
        return waypoint.getTaskId();
    }

    public long getTaskId() {
        return task.getId();
    }

    public long getTransitionTaskId() {
        return ((TaskGeofence) geofence).getTaskId();
    }

    public long getTransitionWayPointId() {
        return ((TaskGeofence) geofence).getWayPointId();
    }

    @Override
    public boolean isHomeTransition() {
        return false;
    }

    @NonNull
    @Override
    public String getEventName() {
        return "Hands Free";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;

        WayPointTransitionData that = (WayPointTransitionData) o;

        if (!geofence.equals(that.geofence)) return false;
        if (!task.equals(that.task)) return false;
        if (!waypoint.equals(that.waypoint)) return false;

        return alertData.equals(that.alertData);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, using the usual 31 multiplier, so
        // equal objects produce equal hashes.
        int result = geofence.hashCode();
        result = 31 * result + task.hashCode();
        result = 31 * result + waypoint.hashCode();
        result = 31 * result + alertData.hashCode();
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        // Includes statuses and auto check-in/out flags for logging. Alert data is left out, so
        // two unequal objects can print identically.
        return "WayPointTransitionData{" +
                "taskId=" + getTaskId() +
                ", waypointId=" + getWaypointId() +
                ", taskStatus=" + task.getStatus() +
                ", waypointStatus=" + waypoint.getStatus() +
                ", autoCheckIn=" + waypoint.isAutoCheckIn() +
                ", autoCheckOut=" + waypoint.isAutoCheckout() +
                ", geofence=" + geofence +
                '}';
    }
}
