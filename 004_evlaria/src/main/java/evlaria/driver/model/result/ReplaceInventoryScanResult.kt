package evlaria.driver.model.result

import evlaria.models.inventory.FloatingInventoryItem

/**
 * Result of processing a scan during a replace item operation
 */
public sealed class ReplaceInventoryScanResult {
    /**
     * ITEM_NOT_FOUND is the only code, so Error carries no further detail. An item that is found
     * but does not fit is reported as WrongItem instead of an error.
     */
    public enum class ErrorCode {
        /** The item is not found */
        ITEM_NOT_FOUND
    }

    /**
     * @property item The item scanned with updates applied
     */
    public data class Success(val item: FloatingInventoryItem) : ReplaceInventoryScanResult()

    /**
     * This item can't replace the old inventory item.
     * Continue scanning to process this item
     * @property foundItem The item scanned with updates applied
     */
    public data class WrongItem(val foundItem: FloatingInventoryItem) : ReplaceInventoryScanResult()

    /**
     * The item in the scan is an error. Check the [ErrorCode] for details
     */
    public data class Error(val error: ErrorCode) : ReplaceInventoryScanResult()
}
