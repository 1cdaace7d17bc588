package evlaria.providers;

/**
 * Whether requests about tasks still wait in the queue.
 */
public interface PendingTaskRequestDataProvider {
    boolean hasPendingCalls(long taskId);

    boolean hasPendingTaskRelatedCalls();
}
