/*
 * Contract for uploading queued location history, given a possibly-null current location.
 */
package evlaria.location.home;

import android.location.Location;

import androidx.annotation.Nullable;

public interface LocationHistoryReporter {
    void uploadPendingLocationHistory(@Nullable Location curLocation);
}
