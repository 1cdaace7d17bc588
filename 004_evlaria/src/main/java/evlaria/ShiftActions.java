/*
 * Declares the shift calls; those that need the server's answer take a callback.
 * startShiftAndNotifyServer takes none, and getShift answers at once with a non-null Shift.
 */
package evlaria;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.shift.EndShiftCallback;
import evlaria.shift.GetShiftResultCallback;
import evlaria.shift.Shift;
import evlaria.shift.StartShiftCallback;

/**
 * Starting, ending and syncing the driver's shift.
 */
public interface ShiftActions {
    void startShiftAndWaitForApproval(boolean forceNewShift, @NonNull StartShiftCallback callback);

    void startShiftAndNotifyServer(boolean forceNewShift);

    void endShift(@Nullable EndShiftCallback callback);

    void syncLocalShiftStateWithServer(@NonNull GetShiftResultCallback callback);

    void syncShiftStateWithServerForceBypassQueue(@NonNull GetShiftResultCallback callback);

    @NonNull
    Shift getShift();

    boolean isWaitingForEndShiftResponse();
}
