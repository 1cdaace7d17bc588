package evlaria.providers;

/**
 * The state of the request queue.
 */
public interface PendingRequestDataProvider {
    int getPendingRequestCount();

    /** When the queue sends again after a failure (epoch millis), or 0. */
    long getNextRetrySchedule();

    boolean isEmpty();
}
