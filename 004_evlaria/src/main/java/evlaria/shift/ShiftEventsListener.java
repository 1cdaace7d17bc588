package evlaria.shift;

import androidx.annotation.NonNull;

/** Told when the server ends the driver's shift (from the dashboard or another device). */
public interface ShiftEventsListener {
    /** deviceId is the device the shift was ended from, empty when unknown. */
    void onShiftEndedFromRemote(long shiftId, @NonNull String deviceId);
}
