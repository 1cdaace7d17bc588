package evlaria.tasks;

import evlaria.models.tasks.Task;
import evlaria.models.tasks.Waypoint;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Handles storing of the tasks
 */
public interface TasksStorage {

    /**
     * Starts a task
     *
     * @param taskId the id of the task
     * @param wayPointId the id of the task's current way point
     * @param startTime task start time
     */
    void startTask(long taskId, long wayPointId, long startTime);

    /**
     * Checks into a way point
     *
     * @param taskId the way point's task id
     * @param wayPointId the way point id that the driver arrived to
     * @param currentWayPointId current way point id
     * @param checkinTime time for check in
     */
    void checkInTask(long taskId, long wayPointId, long currentWayPointId, long checkinTime);

    /**
     * Complete task
     *
     * @param taskId the task id
     * @param completeTime task complete time
     */
    void completeTask(long taskId, long completeTime);

    /**
     * Sets a way point status as done
     *
     * @param taskId the way point's task id
     * @param wayPointId the way point id to set as done
     */
    void setWayPointDone(long taskId, long wayPointId);

    /**
     * Updates a way point's status
     *
     * @param waypoint the way point to update
     * @param checkoutTime time of the update
     */
    void updateWayPointStatus(Waypoint waypoint, long checkoutTime);

    /**
     * Gets the stored tasks
     *
     * @return all tasks
     */
    @NotNull
    List<Task> getTasks();

    /**
     * Adds a new task
     *
     * @param task the task to add
     */
    void addTask(Task task);

    /**
     * Update a task
     */
    void updateTask(Task task);

    /**
     * Remove a task by id
     */
    void removeTaskById(long id);

    /**
     * Remove tasks by ids
     */
    void removeTasks(List<Long> tasksIdsToRemove);

    /**
     * Get existing task ids mapped to integer values
     */
    Map<Long, Integer> getExistingTaskIds();
}
