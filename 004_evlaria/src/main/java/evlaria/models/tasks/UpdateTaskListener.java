package evlaria.models.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.InventoryItem;
import evlaria.models.Scan;

import java.util.List;
import java.util.Map;

/**
 * Told what an update from the server changed in a task held here.
 */
public interface UpdateTaskListener {
    /**
     * @param hasChanged           whether anything changed
     * @param waypointUpdates      the waypoints that kept local data over the update
     * @param inventoryItemChanges updated items and their cached copies that differ
     * @param scansToAdd           scanned items and the scans to keep for them
     */
    void onTaskChanged(boolean hasChanged, @NonNull List<Waypoint> waypointUpdates,
                       @Nullable Map<InventoryItem, InventoryItem> inventoryItemChanges,
                       @Nullable Map<InventoryItem, Scan> scansToAdd);

    /** The server moved the task to another status. */
    default void onTaskStatusChanged(int newStatus) {
    }
}
