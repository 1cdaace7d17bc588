package evlaria.content.floating_inventory

import evlaria.content.ResultCallback
import evlaria.driver.model.result.FloatingInventoryScanResult
import evlaria.models.FloatingInventory
import evlaria.models.scan.ScanData

/**
 * Actions available for floating inventory items.
 */
interface FloatingInventoryActions
{
    /**
     * Handle in-app barcode scan, trying to assign the scanned data to a new inventory item.
     * @see [FloatingInventoryScanResult].
     *
     * @param scanData the useful data of the scanned barcode.
     * @param callback receives the [FloatingInventoryScanResult] outcome.
     */
    fun handleScan(scanData: ScanData, callback: ResultCallback<FloatingInventoryScanResult>)


    /**
     * Unassigns the given item if the user already holds it, otherwise assigns it.
     * @param callback receives the [FloatingInventoryScanResult] outcome.
     */
    fun toggleAssignment(floatingInventory: FloatingInventory, callback: ResultCallback<FloatingInventoryScanResult>)

    /**
     * Reports the held item with the given id as missing and removes it from the user's inventory.
     * @see [FloatingInventoryScanResult].
     * @param callback receives the [FloatingInventoryScanResult] outcome.
     */
    fun reportMissing(itemId: Long, callback: ResultCallback<FloatingInventoryScanResult>)
}
