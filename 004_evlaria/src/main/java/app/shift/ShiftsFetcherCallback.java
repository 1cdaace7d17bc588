/*
 * Wraps a shift result callback for a ShiftsFetcher. On either outcome it clears the fetcher's
 * fetching flag, notifies the wrapped callback, and then notifies the callback queued on the
 * fetcher, clearing it afterwards.
 */
package app.shift;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.shift.GetShiftResultCallback;
import evlaria.shift.Shift;
import evlaria.shift.ShiftsFetcher;

public class ShiftsFetcherCallback implements GetShiftResultCallback {

    public final ShiftsFetcher fetcher;
    public final GetShiftResultCallback callback;

    public ShiftsFetcherCallback(ShiftsFetcher fetcher, GetShiftResultCallback callback) {
        this.fetcher = fetcher;
        this.callback = callback;
    }

    @Override
    public void onGetShiftStatusResult(@NonNull Shift shift) {
        // The flag is cleared before the fetcher's monitor is taken.
        fetcher.fetching = false;
        synchronized (fetcher) {
            // Only success marks the fetcher as fetched and notifies under the lock; the failure
            // path leaves the fetched state untouched.
            ShiftsFetcher.setFetched(fetcher, true);
            callback.onGetShiftStatusResult(shift);
            // Also notify the callback that was queued while the fetch was running
            GetShiftResultCallback pendingCallback = fetcher.pendingCallback;
            if (pendingCallback != null) {
                pendingCallback.onGetShiftStatusResult(shift);
                fetcher.pendingCallback = null;
            }
        }
    }

    @Override
    public void onGetShiftStatusFailed(@Nullable Shift shift) {
        fetcher.fetching = false;
        // The same shift, which may be null, goes to both the wrapped and the queued callback.
        callback.onGetShiftStatusFailed(shift);
        GetShiftResultCallback pendingCallback = fetcher.pendingCallback;
        if (pendingCallback != null) {
            pendingCallback.onGetShiftStatusFailed(shift);
            fetcher.pendingCallback = null;
        }
    }
}
