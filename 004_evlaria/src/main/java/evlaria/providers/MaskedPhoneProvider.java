package evlaria.providers;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

/**
 * The number that reaches a waypoint's customer without showing the customer's own.
 */
public interface MaskedPhoneProvider {
    @WorkerThread
    @Nullable
    String getMaskedPhoneNumber(long taskId, long wayPointId);
}
