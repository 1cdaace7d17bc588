/*
 * Like TaskCreationErrorMessageRunnable, forwards the stored message unchanged as the reason to
 * the callback's onTaskCreationFailed when run.
 */
package app.tasks;

import evlaria.tasks.CreateTaskCallback;

public final class TaskCreationErrorRunnable implements Runnable {

    public final CreateTaskCallback callback;
    public final String message;

    public TaskCreationErrorRunnable(CreateTaskCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        callback.onTaskCreationFailed(message);
    }
}
