/*
 * Handles the HTTP response of a shift fetch for a ShiftsFetcher. Both paths clear the fetcher's
 * fetching flag, notify the direct callback, and then notify any callback queued on the fetcher
 * while the fetch ran, clearing it afterwards. On success the fetcher is marked fetched and the
 * JSON is parsed through the updater. On error the updater's current shift is reported instead.
 */
package app.shift;

import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.shift.GetShiftResultCallback;
import evlaria.shift.Shift;
import evlaria.shift.ShiftsFetcher;

import org.json.JSONObject;

public class ShiftFetchResponseHandler implements ResponseCallback {

    public final ShiftsFetcher fetcher;
    public final GetShiftResultCallback callback;

    public ShiftFetchResponseHandler(ShiftsFetcher fetcher, GetShiftResultCallback callback) {
        this.fetcher = fetcher;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // The success path holds the fetcher's monitor for the flag changes, the parsing and both
        // notifications.
        synchronized (fetcher) {
            fetcher.fetching = false;
            ShiftsFetcher.setFetched(fetcher, true);
            Shift result = fetcher.shiftStatusUpdater.parseAndSetShiftResult(response);
            callback.onGetShiftStatusResult(result);
            GetShiftResultCallback pendingCallback = fetcher.pendingCallback;
            if (pendingCallback != null) {
                pendingCallback.onGetShiftStatusResult(result);
                // Cleared after use, so a queued callback is notified once per response.
                fetcher.pendingCallback = null;
            }
        }
    }

    @Override
    public void onError(int httpStatus, int errorCode, String reason) {
        fetcher.fetching = false;
        // The error path does not mark the fetcher as fetched; both callbacks receive the
        // updater's current shift.
        callback.onGetShiftStatusFailed(fetcher.shiftStatusUpdater.getShift());
        Shift shift = fetcher.shiftStatusUpdater.getShift();
        GetShiftResultCallback pendingCallback = fetcher.pendingCallback;
        if (pendingCallback != null) {
            pendingCallback.onGetShiftStatusFailed(shift);
            fetcher.pendingCallback = null;
        }
    }
}
