/*
 * Holds an item scan outcome, with the inventory found and an optional error code.
 */
package evlaria.driver.model.result

import evlaria.models.Inventory

data class ItemScanResult(
    val inventory: Inventory?,
    val error: Error? = null,
) {

    enum class Error {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        ITEM_NOT_FOUND,
        TASK_NOT_ACCEPTED,
        INVALID_SCAN_NAME,
        ALREADY_UNLOADED,
        ITEM_ALREADY_SCANNED,
    }

    /**
     * True whenever error is null, even if inventory is also null.
     */
    val success: Boolean
        get() = error == null
}
