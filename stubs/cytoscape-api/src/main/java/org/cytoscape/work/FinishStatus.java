// Stand-in for the Cytoscape 3 work API: how a job ended.
package org.cytoscape.work;

public final class FinishStatus {
    public enum Type { SUCCEEDED, FAILED, CANCELLED }

    private final Type type;
    private final Task task;
    private final Exception exception;

    private FinishStatus(Type type, Task task, Exception exception) {
        this.type = type;
        this.task = task;
        this.exception = exception;
    }

    public static FinishStatus getSucceeded() {
        return new FinishStatus(Type.SUCCEEDED, null, null);
    }

    public static FinishStatus newCancelled(Task task) {
        return new FinishStatus(Type.CANCELLED, task, null);
    }

    public static FinishStatus newFailed(Task task, Exception exception) {
        return new FinishStatus(Type.FAILED, task, exception);
    }

    public Type getType() {
        return type;
    }

    public Task getTask() {
        return task;
    }

    public Exception getException() {
        return exception;
    }
}
