package evlaria.tasks;

import androidx.annotation.NonNull;

import evlaria.models.tasks.Task;

import java.util.List;

/**
 * Call back for getting list of tasks
 */
public interface GetTasksResultCallback {
    /**
     * Callback for loaded tasks
     *
     * @param tasks      loaded list of tasks
     * @param lastOpenTs timestamp of returned list
     */
    void onTasksResult(@NonNull final List<Task> tasks,
                       final long lastOpenTs);
}
