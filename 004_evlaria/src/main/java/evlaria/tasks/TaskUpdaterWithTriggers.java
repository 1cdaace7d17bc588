package evlaria.tasks;

import androidx.annotation.NonNull;

/**
 * Interface for starting, arriving and leaving from way points
 * <p>
 * Different with {@link TasksUpdater}, it contains more information about
 * performing action like triggerProperties and others. And also
 * {@link #leave(long, long, int, LeaveWayPointActionCallback)} method
 * get an special callback {@link evlaria.tasks.LeaveWayPointActionCallback}
 * instead of {@link TaskActionCallback}
 */
public interface TaskUpdaterWithTriggers extends TasksUpdater {

    /**
     * Receive start of specific task together with its encoded triggers
     *
     * @see TasksUpdater#start
     */
    void start(final long taskId, final int encodedTriggers, @NonNull final TaskActionCallback callback);

    /**
     * Receive arrival at specified waypoint of specified task
     *
     * @param triggerProperties encoded property for what auto actions should be automatically performed
     * @see TasksUpdater#arrive
     */
    void arrive(final long taskId, final long waypointId, final int triggerProperties,
                @NonNull final TaskActionCallback callback);

    /**
     * Context of this method is same as {@link #leave(long, long, LeaveWayPointActionCallback)}
     * except that it contains trigger properties and it also pass started next way point
     * if everything is going well instead of task done callback only
     */
    void leave(final long taskId, final long waypointId, final int triggerProperties,
               @NonNull final LeaveWayPointActionCallback callback);

}
