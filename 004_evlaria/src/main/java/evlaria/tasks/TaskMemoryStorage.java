/*
 * Changes the in-memory task set and also receives task change notices as a TaskChangedListener.
 * TaskActionsExecutor calls setActiveTask after a task starts.
 */
package evlaria.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.CancellationReason;
import evlaria.models.TasksAndBreaks;
import evlaria.models.tasks.Task;

import java.util.Collection;

/**
 * Changes to the tasks held in memory.
 */
public interface TaskMemoryStorage extends TaskChangedListener {
    void removeTasks(@NonNull Collection<Long> taskIds);

    void updateTasksAndBreaks(@NonNull TasksAndBreaks tasksAndBreaks);

    void cancelTaskById(long taskId, @Nullable String externalId, @Nullable CancellationReason cancellationReason);

    void setActiveTask(@Nullable Task task);
}
