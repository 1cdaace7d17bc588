package evlaria.models.tasks;

import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * A task linked to others (a pickup and its drop-off) in a chain from a head task.
 */
public interface LinkedTask {
    long getId();

    void setNextTask(@Nullable LinkedTask next);

    void setPrevTask(@Nullable LinkedTask prev);

    void setHead(@Nullable LinkedTask head);

    @Nullable
    LinkedTask getHead();

    @Nullable
    LinkedTask getNextTask();

    @Nullable
    LinkedTask getPrevTask();

    boolean isHead();

    boolean isLinkedTask();

    long getNextTaskId();

    long getPrevTaskId();

    /** The chain from its head, or null for a task that is not linked. */
    @Nullable
    ArrayList<LinkedTask> toLinkedTasksArray();

    boolean hasNext();

    long getLinkedTaskId();

    /** Sets the next or previous id from the linked task id, by the task type. */
    void linkTask();
}
