/*
 * Declares task inventory scan calls: sending a Scan under an optional name with an optional
 * callback, assigning or unloading a scanned code at a waypoint, and taking over a task, whose
 * result arrives as LiveData.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.driver.model.result.TakeOwnershipResult;
import evlaria.models.Scan;

/**
 * Scans of task inventory.
 */
public interface ScanApi {
    void scan(@NonNull Scan scan, @Nullable String scanName, @Nullable ResponseCallback callback);

    void assignScan(long taskId, long wayPointId, long taskInventoryId, @NonNull String scanString, boolean isManual);

    /**
     * Takes the same kinds of ids as assignScan but with the inventory id last and no manual flag,
     * so the argument order differs between the two.
     */
    void unload(long taskId, long wayPointId, @NonNull String scanString, long taskInventoryId);

    /** Takes over the task whose inventory carries the scanned code. */
    @NonNull
    LiveData<TakeOwnershipResult> takeOwnershipOnScan(@NonNull String scanString);
}
