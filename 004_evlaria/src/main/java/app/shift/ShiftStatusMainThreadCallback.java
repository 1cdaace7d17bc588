/*
 * Applies a fetched shift to the ShiftStatusUpdater and forwards it to the wrapped callback on the
 * main-thread executor. A success saves the shift id under "current_shift_id", ends any end-shift
 * wait, applies the shift and then notifies.
 */
package app.shift;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.shift.GetShiftResultCallback;
import evlaria.shift.Shift;
import evlaria.shift.ShiftStatusUpdater;

public class ShiftStatusMainThreadCallback implements GetShiftResultCallback {

    public final ShiftStatusUpdater updater;
    public final GetShiftResultCallback callback;

    public ShiftStatusMainThreadCallback(ShiftStatusUpdater updater,
                                         GetShiftResultCallback callback) {
        this.updater = updater;
        this.callback = callback;
    }

    @Override
    public void onGetShiftStatusResult(@NonNull Shift shift) {
        updater.storage.save("current_shift_id", shift.getId());
        if (updater.isWaitingForEndShiftResponse()) {
            updater.stopWaitingForEndShiftResponse();
        }
        updater.applyShift(shift);
        notifyOnMainThread(shift);
    }

    @Override
    public void onGetShiftStatusFailed(@Nullable Shift shift) {
        // The passed shift is ignored; the wrapped callback receives the updater's current shift
        // as a normal result and never sees onGetShiftStatusFailed.
        notifyOnMainThread(updater.getShift());
    }

    public final void notifyOnMainThread(@NonNull final Shift shift) {
        final GetShiftResultCallback resultCallback = this.callback;
        // Runs asynchronously, so the wrapped callback fires after this method returns.
        updater.executors.mainThread().execute(() -> resultCallback.onGetShiftStatusResult(shift));
    }
}
