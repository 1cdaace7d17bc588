package evlaria.location.updates;

import evlaria.models.tasks.Task;

import org.jetbrains.annotations.NotNull;

/**
 * Reports whether the user is on shift and starts a given task.
 */
public interface StateProvider {

    /**
     * @return true if current user is on shift
     */
    boolean isOnShift();

    void startTask(@NotNull Task task);

}
