package evlaria.contents;

import androidx.annotation.NonNull;

import evlaria.connection.NetworkResult;
import evlaria.connection.http.api.ApiManager;
import evlaria.content.ResultCallback;
import evlaria.models.enums.TransportType;
import evlaria.util.Executors;

/**
 * Reports the driver's activity changes and chosen way of moving to the server, off the calling
 * thread.
 */
public class ActivityEventReporter {
    @NonNull public final ApiManager api;
    @NonNull public final Executors executors;

    public ActivityEventReporter(@NonNull ApiManager api, @NonNull Executors executors) {
        this.api = api;
        this.executors = executors;
    }

    /** An activity recognition type (DetectedActivity). */
    public void reportActivityChange(int activityType) {
        executors.network().execute(() -> api.reportActivityChange(activityType));
    }

    /** The callback is told on the main thread. */
    public void reportUserTransportType(@NonNull TransportType transportType, @NonNull ResultCallback<NetworkResult> callback) {
        executors.network().execute(() -> {
            NetworkResult result = new NetworkResult(api.reportTransportType(transportType));
            executors.mainThread().execute(() -> callback.onResult(result));
        });
    }
}
