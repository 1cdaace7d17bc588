package evlaria.location.geofence;

/**
 * Hands-free handling of a task's geofences, told when the driver starts a task.
 */
public interface HandsFreeInteraction {
    void onTaskStarted(long taskId);
}
