package evlaria.shift;

import androidx.annotation.Nullable;

/**
 * Holds the one listener told when the shift has started.
 */
public interface ShiftStartedRegistry {
    void setOnShiftStartedListener(@Nullable OnShiftStartedListener shiftStartedListener);
}
