/*
 * Combines the default connection-error handling with API-error handling. A 401 is posted to the
 * listener through the main-thread executor, and connection errors go to the parent and then to
 * the listener. API errors pass through a DefaultApiErrorCallback whose task-state-mismatch hook
 * refetches open tasks and reruns the location updater. The task fetcher and the app's error
 * callback are volatile and can be set or cleared at any time, so each is read once into a local
 * before use.
 */
package evlaria.connection.http.callbacks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.ErrorCallback;
import evlaria.content.polling.TaskFetcher;
import evlaria.models.ResponseData;
import evlaria.util.Executors;

/**
 * The SDK's handler of failed requests: a 401 ends the session through the listener, a task
 * state the server disagrees with refetches the open tasks (and restarts the location updates
 * their frequency depends on), and every API error also reaches the host app's callback.
 */
public class BringgHttpErrorCallBack extends DefaultHttpConnectionErrorCallback implements ErrorCallback {

    @NonNull
    private final DefaultApiErrorCallback apiErrorCallback;
    @NonNull
    private final BringgHttpErrorListener listener;
    @NonNull
    private final Runnable locationUpdater;
    @NonNull
    private final Executors executors;
    @Nullable
    private volatile TaskFetcher taskFetcher;
    @Nullable
    private volatile ErrorCallback errorCallback;

    public BringgHttpErrorCallBack(@NonNull BringgHttpErrorListener listener, @NonNull Runnable locationUpdater,
                                   @NonNull Executors executors) {
        super(() -> executors.mainThread().execute(listener::onHttpError401));
        this.listener = listener;
        this.locationUpdater = locationUpdater;
        this.executors = executors;
        this.apiErrorCallback = new DefaultApiErrorCallback(this::onTaskStateMismatched);
    }

    public void setTaskFetcher(@Nullable TaskFetcher taskFetcher) {
        this.taskFetcher = taskFetcher;
    }

    public void setErrorCallback(@Nullable ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    @Override
    public void onConnectionError(@org.jetbrains.annotations.NotNull java.io.IOException e,
                                  evlaria.connection.http.models.WrappedRequest request) {
        // The parent's handling runs first, then the listener's.
        super.onConnectionError(e, request);
        listener.onConnectionError(e, request);
    }

    @Override
    public void onApiError(@NonNull ResponseData responseData) {
        apiErrorCallback.onApiError(responseData);
        ErrorCallback callback = errorCallback;
        if (callback != null) {
            // The app's callback is called on the main thread, after the internal handling above.
            executors.mainThread().execute(() -> callback.onApiError(responseData));
        }
    }

    private void onTaskStateMismatched() {
        TaskFetcher fetcher = taskFetcher;
        if (fetcher != null) {
            fetcher.getOpenTasksSplayed();
        }
        // The location updater runs even when no task fetcher has been set.
        executors.mainThread().execute(locationUpdater);
    }
}
