/*
 * Looks up a task by its id; the result may be null.
 */
package evlaria.providers;

import androidx.annotation.Nullable;

import evlaria.models.tasks.Task;

public interface TaskByIdProvider {
    @Nullable
    Task getTaskById(long taskId);
}
