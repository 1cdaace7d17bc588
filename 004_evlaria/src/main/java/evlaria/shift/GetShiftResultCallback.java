package evlaria.shift;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The shift state the server reports, or the last known shift when it can't be asked.
 */
public interface GetShiftResultCallback {
    void onGetShiftStatusResult(@NonNull Shift shift);

    void onGetShiftStatusFailed(@Nullable Shift lastKnownShift);
}
