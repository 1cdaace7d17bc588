/*
 * Holds a task id together with the time at which starting that task is suggested, with a constant
 * for the no-time case.
 */
package evlaria.util;

public class SuggestStartTaskMarker {
    public final static long NO_TIME_DISPLAY_NOTIFICATION = -1L;
    public final long timeSuggestedToStartTask;
    public final long taskId;

    /**
     * The argument order is id first and time second, the reverse of the field declarations.
     */
    public SuggestStartTaskMarker(long taskId, long timeSuggestedToStartTask) {
        this.timeSuggestedToStartTask = timeSuggestedToStartTask;
        this.taskId = taskId;
    }

    public long getTimeSuggestedToStartTask() {
        return timeSuggestedToStartTask;
    }

    public long getTaskId() {
        return taskId;
    }
}
