/*
 * Runnable that passes the stored message unchanged to onTaskCreationFailed; the message is not
 * checked, so it may be null.
 */
package app.tasks;

import evlaria.tasks.CreateTaskCallback;

public final class TaskCreationErrorMessageRunnable implements Runnable {

    public final CreateTaskCallback callback;
    public final String message;

    public TaskCreationErrorMessageRunnable(CreateTaskCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        callback.onTaskCreationFailed(message);
    }
}
