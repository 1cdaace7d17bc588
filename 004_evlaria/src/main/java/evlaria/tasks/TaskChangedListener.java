/*
 * Listener for changed tasks whose two defaults call each other, so an implementation overrides
 * one of them and receives both kinds of call.
 */
package evlaria.tasks;

import androidx.annotation.NonNull;

import evlaria.models.tasks.Task;

import java.util.Collection;

public interface TaskChangedListener {
    default void onTaskChanged(@NonNull Task task) {
        onTasksChanged(java.util.Collections.singletonList(task));
    }

    default void onTasksChanged(@NonNull Collection<Task> tasks) {
        for (Task task : tasks) onTaskChanged(task);
    }
}
