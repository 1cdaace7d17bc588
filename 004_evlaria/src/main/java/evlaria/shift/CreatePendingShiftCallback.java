package evlaria.shift;

import androidx.annotation.NonNull;

/**
 * Outcome of creating a pending shift (a shift that waits for its assignments).
 */
public interface CreatePendingShiftCallback {
    void onPendingShiftCreated(@NonNull Shift shift);

    void onPendingShiftFailed(int errorCode);
}
