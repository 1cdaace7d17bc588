/*
 * Declares the inventory calls for task waypoints: creating an item answered through a callback,
 * updating quantities for one item or for a whole waypoint, rejecting items under one reason, and
 * editing item details from a builder.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import evlaria.content.ResultCallback;
import evlaria.models.Inventory;
import evlaria.models.InventoryBuilder;
import evlaria.models.InventoryItem;
import java.util.Collection;

/**
 * Inventory of task waypoints: created, counted, rejected, edited.
 */
public interface TaskInventoryApi {
    void createInventory(@NonNull InventoryItem inventoryItem, @NonNull ResultCallback<InventoryItem> callback);

    void updateInventoryQuantities(@NonNull Inventory inventoryItem);

    /**
     * Waypoint-wide overload; the comment may be null.
     */
    void updateInventoryQuantities(long wayPointId, @NonNull Collection<? extends Inventory> inventoryItems, @Nullable String comment);

    void updateRejectedInventories(long reasonId, @NonNull String reasonText, @NonNull Collection<? extends Inventory> inventoryItems);

    void updateInventoryDetails(@NonNull InventoryBuilder inventory);
}
