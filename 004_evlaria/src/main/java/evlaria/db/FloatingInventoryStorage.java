package evlaria.db;

import androidx.annotation.NonNull;

import evlaria.models.FloatingInventory;
import evlaria.models.inventory.FloatingInventoryItem;

import java.util.Collection;

/**
 * Keeps the inventory the driver carries that belongs to no task.
 */
public interface FloatingInventoryStorage {
    @NonNull
    Collection<FloatingInventoryItem> getFloatingInventory();

    void saveFloatingInventory(@NonNull Collection<? extends FloatingInventory> floatingInventory);

    void removeFloatingInventory(long id);

    void clearFloatingInventory();
}
