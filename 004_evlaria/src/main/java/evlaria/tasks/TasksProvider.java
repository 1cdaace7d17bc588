package evlaria.tasks;

import evlaria.models.tasks.Task;

import org.jetbrains.annotations.NotNull;

public interface TasksProvider {
    /**
     * Gets the tasks
     *
     * @param callback a callback for when the tasks were retrieved
     */
    void getTasks(@NotNull GetTasksResultCallback callback);

    /**
     * Refreshes the tasks
     *
     * @param callback a callback for when the tasks were retrieved
     */
    void refreshTasks(@NotNull RefreshTasksResultCallback callback);

    /**
     * @return whether or not allowed polling tasks
     */
    boolean allowedPollingTasks();

    /**
     * Invokes after a task was updated
     *
     * @param task the updated task
     */
    void onTaskUpdated(Task task);

    /**
     * Removes a task by id
     *
     * @param taskId the id of the task to remove
     */
    void removeTask(long taskId);

    /**
     * Invokes when a new task was added
     *
     * @param task the new task
     */
    void onTaskAdded(Task task);

    /**
     * Clears the tasks
     */
    void clear();
}
