package app.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.BringgSDKClient;
import evlaria.logging.BringgLog;
import evlaria.shift.GetShiftResultCallback;
import evlaria.shift.Shift;
import evlaria.shift.ShiftStateOutOfSyncException;

/**
 * A callback for remote shift state calls made when the shift service started while not on shift.
 * Logs the shift state as out of sync and reports it as a non-fatal error.
 */
public class ShiftSyncErrorCallback implements GetShiftResultCallback {
    public final Shift shift;

    /**
     * The client argument is not kept; only the local shift is stored for the out-of-sync report.
     */
    public ShiftSyncErrorCallback(final BringgSDKClient client, final Shift localShift) {
        shift = localShift;
    }

    @Override
    public void onGetShiftStatusResult(@NonNull final Shift shift) {
        BringgLog.error("BringgSDKClient", "shift state sync error - when shift service started onShift was false, server shift on=" + shift.isOn());

        // Any remote result is reported as out of sync, whichever value it holds.
        BringgLog.nonFatal(new ShiftStateOutOfSyncException(this.shift, shift));
    }

    @Override
    public void onGetShiftStatusFailed(@Nullable final Shift shift) {
        BringgLog.error("BringgSDKClient", "error trying to sync shift state - when shift service started onShift was false, lastKnownShift on=" + (shift == null ? "null" : shift.isOn()));

        // On failure the remote side of the report is null, even when a last known shift was
        // given.
        BringgLog.nonFatal(new ShiftStateOutOfSyncException(this.shift, null));
    }
}
