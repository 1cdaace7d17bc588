package evlaria.tasks;

import androidx.annotation.NonNull;

import evlaria.models.tasks.Task;

import java.util.Collection;

public interface TaskChangedListener {
    void onTaskChanged(@NonNull Task task);

    default void onTasksChanged(@NonNull Collection<Task> tasks) {
        for (Task task : tasks) onTaskChanged(task);
    }
}
