package evlaria.tasks;

import androidx.annotation.NonNull;

/**
 * Interface for Task altering for a driver means starting working with an
 * existing task, arriving to one of it's waypoints, and lastly leaving from
 * a specific waypoint. Note that leaving from last waypoint is done by completing
 * the whole task
 */
public interface TasksUpdater {
    /**
     * Receive start of specific task
     * on starting task it needs to update driver because we are moving
     * from last known position of driver to first location of it's tasks
     *
     * @param taskId   id of task that driver starting to work
     * @param callback callback for result
     */
    void start(final long taskId, @NonNull final TaskActionCallback callback);

    /**
     * Receive arrival at specified waypoint of specified task
     *
     * @param taskId     id of related task
     * @param waypointId id of related way point
     * @param callback   callback for end of action
     */
    void arrive(final long taskId, final long waypointId,
                @NonNull final TaskActionCallback callback);

    /**
     * Driver has left a way point of task which is a part of
     * {@link evlaria.models.tasks.TasksQueue}, redirect the driver to
     * next way point if there is one, or complete task have to be communicated to the server
     *
     * @param taskId     id of task that related way point
     * @param waypointId id of driver leaving way point
     * @param callback   callback for end of action
     */
    void leave(final long taskId, final long waypointId,
               @NonNull final LeaveWayPointActionCallback callback);
}
