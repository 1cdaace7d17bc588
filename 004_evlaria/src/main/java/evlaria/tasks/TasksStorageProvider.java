package evlaria.tasks;

import org.jetbrains.annotations.Nullable;

public interface TasksStorageProvider {
    /**
     * @return the tasks storage, or null. may be used to save and update tasks
     */
    @Nullable
    TasksStorage getTasksStorage();
}
