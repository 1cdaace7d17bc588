/*
 * Runnable that reports task creation failure to its callback with the fixed reason "empty task
 * response" when it is run.
 */
package app.tasks;

import evlaria.tasks.CreateTaskCallback;

public final class EmptyTaskResponseFailureRunnable implements Runnable {

    public final CreateTaskCallback callback;

    public EmptyTaskResponseFailureRunnable(CreateTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onTaskCreationFailed("empty task response");
    }
}
