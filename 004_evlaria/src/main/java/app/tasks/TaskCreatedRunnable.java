/*
 * Runnable that delivers the task stored at construction to the callback's onTaskCreated, so
 * success can be handed to another thread.
 */
package app.tasks;

import evlaria.models.tasks.Task;
import evlaria.tasks.CreateTaskCallback;

public final class TaskCreatedRunnable implements Runnable {

    public final CreateTaskCallback callback;
    public final Task task;

    public TaskCreatedRunnable(CreateTaskCallback callback, Task task) {
        this.callback = callback;
        this.task = task;
    }

    @Override
    public final void run() {
        callback.onTaskCreated(task);
    }
}
