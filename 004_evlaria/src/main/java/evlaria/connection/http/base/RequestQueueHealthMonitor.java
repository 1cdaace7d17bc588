package evlaria.connection.http.base;

import app.connection.http.health.HealthCheckTask;

import evlaria.logging.BringgLog;

import java.util.Timer;

/**
 * a service used to "monitor" the health status of a {@link RequestQueue}
 * and perform action based on it's results.
 *
 */

public class RequestQueueHealthMonitor {

    private static final String TAG = "RequestQHealthMonitor";

    /**
     * 60 seconds in milliseconds.
     */
    private static final long TIME_FRAME = 60 * 1000;

    public static String describeElapsedSinceSent(long sent) {
        // Whole seconds, truncated: sent 61500 ms ago gives "sent 61 seconds ago".
        return "sent " + ((System.currentTimeMillis() - sent) / 1000) + " seconds ago";
    }

    public RequestQueue requestQueue;
    public Timer healthCheckTimer;

    public RequestQueueHealthMonitor(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    /**
     * check if a health checkup is necessary: the queue size must be a positive multiple of five
     * and the last request must be older than {@link #TIME_FRAME}.
     *
     * @return TRUE if check is required
     */
    public boolean healthCheckRequired() {
        // check only on every fifth queued request
        int size = requestQueue.size();
        // Sizes 5, 10 and 15 qualify; 0 and 7 do not.
        boolean shouldCheck
                = size > 0 && size % 5 == 0;

        // if so, check whether the last request is "stale"
        return shouldCheck && isLastRequestStale();
    }

    /**
     * perform the health check.
     * with an ongoing request, a stale queue is moved forward, otherwise a timer schedules
     * another check after {@link #TIME_FRAME}.
     * without an ongoing request, a stale queue is moved forward unless a retry was scheduled.
     */
    public void healthCheck() {
        if (requestQueue.hasOngoingRequest()) {
            long request = requestQueue.getLastRequestSentAt();
            boolean stuck = isLastRequestStale();

            if (stuck) {
                BringgLog.info(TAG, "had ongoing request; " + describeElapsedSinceSent(request));

                // The ongoing request was sent over TIME_FRAME ago, so the queue moves on without
                // waiting for it.
                requestQueue.next();
            } else {
                if (healthCheckTimer != null) {
                    healthCheckTimer.cancel();
                }
                healthCheckTimer = new Timer();
                // One follow-up check, TIME_FRAME after this call, run through HealthCheckTask.
                healthCheckTimer.schedule(new HealthCheckTask(this), TIME_FRAME);
            }
        } else {
            if (isLastRequestStale()) {
                // A pending retry means the queue is waiting on purpose, so it is left as is.
                if (requestQueue.wasRetryScheduled()) {
                    BringgLog.info(TAG, "waiting for retry in " + requestQueue.getNextRetrySchedule()
                            + ". last request " + describeElapsedSinceSent(requestQueue.getLastRequestSentAt()));
                } else {
                    BringgLog.info(TAG, "stuck for no reason");
                    // the queue is stuck for no reason
                    requestQueue.next();
                }
            } else {
                BringgLog.info(TAG, "healthy");
            }
        }
    }

    /**
     * Cancels the scheduled follow-up check, if any; a second call does nothing since the field is
     * cleared.
     */
    public void onQueueDestroyed() {
        if (healthCheckTimer != null) {
            healthCheckTimer.cancel();
            healthCheckTimer = null;
        }
    }

    /**
     * @return whether the last request in this queue is older than {@link #TIME_FRAME}.
     */
    public final boolean isLastRequestStale() {
        // Strictly older: a request sent exactly TIME_FRAME ago is not stale.
        return requestQueue.getLastRequestSentAt() < System.currentTimeMillis() - TIME_FRAME;
    }
}
