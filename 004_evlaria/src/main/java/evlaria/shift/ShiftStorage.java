/*
 * Stores the driver's shifts by id; getShiftById may return null.
 */
package evlaria.shift;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Keeps the driver's shifts.
 */
public interface ShiftStorage {
    void updateShift(@NonNull Shift shift);

    @Nullable
    Shift getShiftById(long shiftId);
}
