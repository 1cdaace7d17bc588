/*
 * Keeps an in-memory queue of requests mirrored into the request database and sends them one at a
 * time through the API service callback. executeNext takes the head under the object's lock and
 * marks it in flight. onResponse then either leaves it at the head and schedules a retry delay, or
 * removes it, deletes it from the database and hands the response to the request's own callback
 * and to the async handler. The running, inFlight and nextRetrySchedule fields are shared under
 * that lock, and nothing is sent until resume has been called.
 */
package evlaria.connection.http.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.AsyncRequestCallback;
import evlaria.connection.http.api.BringgRetryPolicy;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.models.WrappedRequest;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.connection.services.ApiServiceCallback;
import evlaria.logging.BringgLog;
import evlaria.storage.cachestorage.RequestCacheDB;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The requests waiting to be sent, in order, kept in the request database so they survive a
 * restart. One request is sent at a time; a failed one that may be retried stays first and is sent
 * again after the retry delay, one that may not is dropped.
 */
public class RequestQueue {
    private static final String TAG = "RequestQueue";

    /** Schedules the queue's retries. */
    public interface RequestQueueSchedulingCallback {
        void scheduleRetry(long timeFromNow);

        void cancelRetry();

        boolean wasRetryScheduled();
    }

    public interface RequestsLoadedCallback {
        void onLoadingDone();
    }

    @NonNull
    private final RequestQueueSchedulingCallback schedulingCallback;
    @NonNull
    private final ApiServiceCallback apiServiceCallback;
    @NonNull
    private final RequestCacheDB cacheDB;
    @NonNull
    private final AsyncRequestCallback asyncRequestCallback;
    @NonNull
    private final Executor executor;
    private final BringgRetryPolicy retryPolicy = new BringgRetryPolicy();

    private final Deque<WrappedRequest> queue = new ArrayDeque<>();
    /**
     * Keyed by request id, with entries only for requests added with a callback. These live only
     * in memory, so requests loaded by init have none.
     */
    private final Map<String, HttpResponseCallback> callbacks = new HashMap<>();
    /**
     * Stays false until resume, so added requests wait but are not sent.
     */
    private boolean running;
    /**
     * True from the moment a request is handed to the service until its response is handled, which
     * keeps sending to one request at a time.
     */
    private boolean inFlight;
    /**
     * Wall-clock millis before which executeNext sends nothing; 0 means no wait.
     */
    private long nextRetrySchedule;

    public RequestQueue(@NonNull RequestQueueSchedulingCallback schedulingCallback, @NonNull ApiServiceCallback apiServiceCallback,
                        @NonNull RequestCacheDB cacheDB, @NonNull AsyncRequestCallback asyncRequestCallback, @NonNull Executor executor) {
        this.schedulingCallback = schedulingCallback;
        this.apiServiceCallback = apiServiceCallback;
        this.cacheDB = cacheDB;
        this.asyncRequestCallback = asyncRequestCallback;
        this.executor = executor;
    }

    /** Loads the requests kept from before. */
    public void init(@NonNull RequestsLoadedCallback callback) {
        cacheDB.getAllRequests(requests -> {
            // Requests added before loading finished are already queued, so duplicates are skipped
            // and the loaded ones go after them.
            synchronized (RequestQueue.this) {
                for (WrappedRequest request : requests) {
                    if (!queue.contains(request)) queue.addLast(request);
                }
            }
            // The caller's callback runs on the executor, not on the database's callback.
            executor.execute(callback::onLoadingDone);
        });
    }

    public synchronized boolean contains(@NonNull WrappedRequest request) {
        return queue.contains(request);
    }

    public boolean add(@NonNull WrappedRequest request) {
        return add(request, null);
    }

    /** Queues the request (and keeps it in the database); false when it is already queued. */
    public boolean add(@NonNull WrappedRequest request, @Nullable HttpResponseCallback callback) {
        synchronized (this) {
            // Duplicates are found by WrappedRequest equality, not by id.
            if (queue.contains(request)) return false;
            queue.addLast(request);
            if (callback != null) callbacks.put(request.getId(), callback);
        }
        // The database write happens outside the lock, after the request is already queued in
        // memory.
        cacheDB.add(request);
        return true;
    }

    public synchronized int size() {
        return queue.size();
    }

    public synchronized long getNextRetrySchedule() {
        return nextRetrySchedule;
    }

    public boolean wasRetryScheduled() {
        // Both the scheduler and the stored time must agree; after retry() sets nextRetrySchedule
        // to 0, this is false.
        return schedulingCallback.wasRetryScheduled() && nextRetrySchedule > System.currentTimeMillis();
    }

    /** Whether a request about the task waits. */
    public synchronized boolean hasPendingCalls(@NonNull String taskId) {
        for (WrappedRequest request : queue) {
            if (taskId.equals(request.getTaskId())) return true;
        }
        return false;
    }

    /** Whether any request about a task waits. */
    public synchronized boolean hasPendingCalls() {
        for (WrappedRequest request : queue) {
            // Requests without a task id do not count.
            if (request.getTaskId() != null) return true;
        }
        return false;
    }

    /** Starts sending (again). */
    public void resume() {
        synchronized (this) {
            running = true;
        }
        executeNext();
    }

    /** Sends nothing more (the request on its way still ends) until resumed. */
    public synchronized void pause() {
        running = false;
    }

    public void retry() {
        synchronized (this) {
            // Clearing the wait lets executeNext send at once, even before the retry delay has
            // passed.
            nextRetrySchedule = 0;
        }
        executeNext();
    }

    /** Sends the first request, unless one is on its way or the queue is stopped or empty. */
    public void executeNext() {
        WrappedRequest next;
        synchronized (this) {
            if (!running || inFlight || queue.isEmpty() || nextRetrySchedule > System.currentTimeMillis()) return;
            // Peeked, not removed: the request stays first until its response decides, so a retry
            // resends the same request and contains still finds it.
            next = queue.peekFirst();
            inFlight = true;
        }
        // Sent outside the lock; the response lambda captures this request, which onResponse needs
        // because the head may change meanwhile.
        apiServiceCallback.sendRequest(next, response -> onResponse(next, response));
    }

    private void onResponse(@NonNull WrappedRequest request, @Nullable WrappedResponse response) {
        // A null response is always retried, even if isAllowRetry is false. A failed one is
        // retried only if allowed and not irrecoverable: a 500 is retried, a 404 or an unknown
        // host is dropped.
        boolean retry = response == null || (!response.success() && request.isAllowRetry()
                && !response.irrecoverableHttpError() && !response.irrecoverableConnectionError());
        HttpResponseCallback callback;
        synchronized (this) {
            inFlight = false;
            if (retry) {
                // onRetry runs before the count is read, so the delay grows with each failure.
                request.onRetry();
                long delay = retryPolicy.getRetryDelayMillis(request.getRetryCount());
                // For example, a delay of 2000 ms blocks executeNext for two seconds unless
                // retry() clears it first.
                nextRetrySchedule = System.currentTimeMillis() + delay;
                BringgLog.info(TAG, "request failed, retry in " + delay + "ms, request=" + request);
                schedulingCallback.scheduleRetry(delay);
                callback = null;
            } else {
                queue.remove(request);
                callback = callbacks.remove(request.getId());
            }
        }
        // Successes and failures that will not be retried both end here, outside the lock.
        if (!retry) {
            cacheDB.delete(request);
            if (callback != null) callback.onReceive(response);
            asyncRequestCallback.handleResponseFromAsyncRequest(request, response);
        }
    }

    /** Stops sending and forgets every request. */
    public void stopAndClear() {
        List<WrappedRequest> dropped;
        synchronized (this) {
            running = false;
            // The copy is taken only to count the dropped requests in the log.
            dropped = new ArrayList<>(queue);
            queue.clear();
            callbacks.clear();
            nextRetrySchedule = 0;
        }
        schedulingCallback.cancelRetry();
        cacheDB.clear();
        BringgLog.info(TAG, "queue cleared, dropped " + dropped.size() + " requests");
    }
}
