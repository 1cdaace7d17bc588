/*
 * Declares floating-inventory calls: assigning by scan data or by item id and serial, both
 * answering with a FloatingInventoryScanResult callback, plus unassigning by scan and reporting an
 * item missing, which return nothing.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;

import evlaria.content.ResultCallback;
import evlaria.content.floating_inventory.ScanRequestData;
import evlaria.driver.model.result.FloatingInventoryScanResult;

/**
 * Inventory the driver carries that belongs to no task.
 */
public interface FloatingInventoryApi {
    void assignScan(@NonNull ScanRequestData data, @NonNull ResultCallback<FloatingInventoryScanResult> callback);

    void assignItem(long itemId, @NonNull String serial, @NonNull ResultCallback<FloatingInventoryScanResult> callback);

    void unAssignScan(long itemId, @NonNull ScanRequestData data);

    void reportMissing(long itemId);
}
