/*
 * Runnable that reports task creation failure with a null reason, so the callback must accept a
 * null message.
 */
package app.tasks;

import evlaria.tasks.CreateTaskCallback;

public final class NullTaskCreationErrorRunnable implements Runnable {

    public final CreateTaskCallback callback;

    public NullTaskCreationErrorRunnable(CreateTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onTaskCreationFailed(null);
    }
}
