package evlaria.tasks;

/**
 * Interface for callback when driver want to leave waypoint
 */
public interface LeaveWayPointActionCallback {
    /**
     * Called when leave action successfully return to driver and
     * whole task is done
     */
    void onTaskDone();

    /**
     * When leave way point will direct driver to next way point of task
     * this method will be called
     *
     * @param nextWayPointId id of way point that network layer redirect driver to that waypoint
     */
    void onNextWayPointStarted(final long nextWayPointId);

    /**
     * Callback for end of action process {@link evlaria.models.TaskActionFailure} for error codes
     *
     * @param errorCode error code
     */
    void onActionFailed(final int errorCode);
}
