package evlaria.content.inventory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.InventoryItem;

import java.util.Map;
import java.util.Objects;

/**
 * Finds the cached copy of an updated inventory item when the update changed it.
 */
public final class InventoryItemMatcher {
    private InventoryItemMatcher() {
    }

    /**
     * The cached item of the same id when its quantities, rejection or scan differ from the
     * updated one; null when there is no cached item or nothing changed.
     */
    @Nullable
    public static InventoryItem getMatchingChangedItem(@NonNull Map<Long, InventoryItem> cachedInventoriesById,
                                                       @NonNull InventoryItem updated) {
        InventoryItem cached = cachedInventoriesById.get(updated.getId());
        if (cached == null) return null;
        boolean changed = cached.getCurrentQuantity() != updated.getCurrentQuantity()
                || cached.getOriginalQuantity() != updated.getOriginalQuantity()
                || cached.getRejectedQuantity() != updated.getRejectedQuantity()
                || cached.wasScanned() != updated.wasScanned()
                || cached.isPending() != updated.isPending()
                || !Objects.equals(cached.getAssignedScanString(), updated.getAssignedScanString());
        return changed ? cached : null;
    }
}
