package evlaria.providers;

import androidx.annotation.Nullable;

import evlaria.models.tasks.Task;
import evlaria.models.tasks.Waypoint;

/**
 * The tasks held in memory, looked up by task or by waypoint.
 */
public interface TaskAndWaypointProvider extends TaskProvider {
    boolean containsTask(long taskId);

    @Nullable
    Waypoint getWayPoint(long waypointId);

    @Nullable
    Task getTaskByWaypointId(long wayPointId);
}
