/*
 * Contract for reporting or batching a fix together with the started task ids, plus accuracy
 * checks whose limits are in meters, as Location.getAccuracy gives them.
 */
package evlaria.location.locationreport;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

public interface LocationReporter {
    int ACCURACY_THRESHOLD_GOOD = 35;
    int ACCURACY_THRESHOLD_BAD = 110;

    boolean isGoodAccuracy(float accuracy);

    boolean isBadAccuracy(float accuracy);

    void report(@NonNull Location location, @NonNull LongSparseArray<Long> startedTasksIds);

    void batch(@NonNull Location location, @NonNull LongSparseArray<Long> startedTasksIds);
}
