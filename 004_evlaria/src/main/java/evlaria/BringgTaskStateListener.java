package evlaria;

import androidx.annotation.NonNull;

import evlaria.models.Task;
import evlaria.models.Waypoint;

/**
 * Told how the driver's active task moves along: started, checked in, checked out, done.
 */
public interface BringgTaskStateListener {
    void onCurrentTaskResume(@NonNull Task task);

    void onTaskStarted(@NonNull Task task);

    void onWayPointCheckIn(@NonNull Waypoint waypoint);

    void onTaskCheckOutAndNotDone(@NonNull Task task, long currentWayPointId, long nextWayPointId);

    void onActiveTaskCleared(long activeTaskId);

    void onTaskListSet();

    void onTaskRemoved(long taskId);
}
