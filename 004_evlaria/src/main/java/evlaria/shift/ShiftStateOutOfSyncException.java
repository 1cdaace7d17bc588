package evlaria.shift;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Reported when the local shift state and the server's differ.
 */
public class ShiftStateOutOfSyncException extends IllegalStateException {
    public ShiftStateOutOfSyncException(@NonNull Shift localShift, @Nullable Shift remoteShift) {
        super("shift state out of sync, local=" + localShift + ", remote=" + remoteShift);
    }
}
