package evlaria.location.locationreport;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import evlaria.location.updates.LocationUpdateParams;

/**
 * Receives raw location updates and decides per update whether to report, batch or drop it, based
 * on the current update parameters.
 */
public interface LocationMonitor {
    int DEFAULT_SPEED_SLOW_THRESHOLD_METERS_PER_SECOND = 4;

    void setUpdateParams(@NonNull LocationUpdateParams locationUpdateParams);

    /**
     * handle new location update
     *
     * @return true if location was reported, or batched instead of a report
     */
    boolean onLocation(@NonNull Location location, @NonNull LongSparseArray<Long> startedTasksIds);

    /**
     * Clearing the last report time makes the next update count as a full interval, so it is
     * reported if the other checks allow.
     */
    void resetLastHandleTime();
}
