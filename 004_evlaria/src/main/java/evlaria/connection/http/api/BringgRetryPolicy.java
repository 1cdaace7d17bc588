package evlaria.connection.http.api;

/**
 * How long the request queue waits before sending a failed request again: doubling from one
 * second up to five minutes.
 */
public class BringgRetryPolicy {
    static final long FIRST_DELAY_MILLIS = 1000L;
    static final long MAX_DELAY_MILLIS = 5 * 60 * 1000L;

    public long getRetryDelayMillis(int retryCount) {
        if (retryCount <= 0) return FIRST_DELAY_MILLIS;
        long delay = FIRST_DELAY_MILLIS << Math.min(retryCount, 20);
        return Math.min(delay, MAX_DELAY_MILLIS);
    }
}
