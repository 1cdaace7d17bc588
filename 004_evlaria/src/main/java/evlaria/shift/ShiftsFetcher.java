package evlaria.shift;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.shift.ShiftFetchResponseHandler;
import app.shift.ShiftsFetcherCallback;
import evlaria.connection.http.models.WrappedResponse;

/**
 * Asks the server for the shift state. A request made while one is already on its way waits for
 * that one's answer (the latest such request only).
 */
public class ShiftsFetcher {
    @NonNull
    public final ShiftStatusUpdater shiftStatusUpdater;
    public volatile boolean fetching;
    @Nullable
    public GetShiftResultCallback pendingCallback;
    private boolean fetched;

    public ShiftsFetcher(@NonNull ShiftStatusUpdater shiftStatusUpdater) {
        this.shiftStatusUpdater = shiftStatusUpdater;
    }

    public static void setFetched(@NonNull ShiftsFetcher fetcher, boolean fetched) {
        fetcher.fetched = fetched;
    }

    /** Whether the server has answered at least once. */
    public synchronized boolean isFetched() {
        return fetched;
    }

    /** Through the request queue, which sends it when the network allows. */
    public synchronized void fetchByQueue(@NonNull GetShiftResultCallback callback) {
        if (fetching) {
            pendingCallback = callback;
            return;
        }
        fetching = true;
        ShiftFetchResponseHandler handler = new ShiftFetchResponseHandler(this, callback);
        shiftStatusUpdater.api.connection.sendAPIGetRequestByQueue(ShiftStatusUpdater.SHIFT_PATH, true,
                response -> ShiftStatusUpdater.dispatch(response, handler));
    }

    /** Right away on the network executor, past the request queue. */
    public synchronized void fetchNow(@NonNull GetShiftResultCallback callback) {
        if (fetching) {
            pendingCallback = callback;
            return;
        }
        fetching = true;
        ShiftsFetcherCallback fetcherCallback = new ShiftsFetcherCallback(this, callback);
        shiftStatusUpdater.executors.network().execute(() -> {
            WrappedResponse response = shiftStatusUpdater.api.connection.sendAPIGetRequest(ShiftStatusUpdater.SHIFT_PATH, 0L);
            if (ShiftStatusUpdater.isSuccess(response)) {
                fetcherCallback.onGetShiftStatusResult(shiftStatusUpdater.parseAndSetShiftResult(response.getJsonContent()));
            } else {
                fetcherCallback.onGetShiftStatusFailed(shiftStatusUpdater.getShift());
            }
        });
    }
}
