/*
 * Declares a lookup that returns the inventory items matching a scanned string.
 */
package evlaria.storage.db;

import evlaria.models.InventoryItem;

import java.util.List;

public interface ScanStorage {
    List<InventoryItem> getInventoriesByScanString(String scanString);
}
