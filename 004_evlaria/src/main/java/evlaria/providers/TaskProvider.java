/*
 * Queries over the current task set, extending TaskByIdProvider. It covers task ids and counts,
 * lookup by status or priority, started and accepted task collections, and waypoint lookup by task
 * and waypoint id. It also gives the current status and the check-in flag.
 */
package evlaria.providers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import evlaria.models.tasks.Task;
import evlaria.models.tasks.Waypoint;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface TaskProvider extends TaskByIdProvider {

    @NonNull
    Collection<Long> getTaskIds();

    boolean containsTask(long taskId);

    /**
     * Takes any number of status codes as varargs; the result is declared never to be null.
     */
    @NonNull
    List<? extends Task> getTasksByStatus(int... statuses);

    @NonNull
    LongSparseArray<Long> getStartedTasksIds();

    /**
     * May return null, so callers must check the result before using it.
     */
    @Nullable
    Waypoint getWayPoint(long taskId, long id);

    @Nullable
    Task getHighestPriorityTask();

    @NonNull
    List<Task> getAcceptedTasks();

    boolean hasStartedTasks();

    @NonNull
    List<Task> getUnStartedTasksWithoutPickups();

    int getTaskCount();

    int getCurrentStatus();

    boolean isCheckedIn();

    @NotNull
    Collection<Task> getTaskList();

}
