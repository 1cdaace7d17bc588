package evlaria.models;

import androidx.annotation.NonNull;

/**
 * Tasks grouped to be done as one, as the host app sees them: their pickup or drop-off stops.
 */
public interface Cluster {
    boolean isPickup();

    long getRunId();

    int getStatus();

    boolean isDone();

    @NonNull
    long[] getTaskIds();

    @NonNull
    evlaria.models.tasks.Waypoint[] getWayPoints();

    @NonNull
    long[] getWayPointIds();
}
