package evlaria.content.inventory

import evlaria.models.InventoryItem
import evlaria.models.Scan

/**
 * Applies scans to the inventory items they were made for.
 */
interface InventoryScanIntegrator {
    fun onItemScanned(item: InventoryItem, isManualScan: Boolean)

    /** The server's answer to a scan names the item it counted the scan for. */
    fun handleInventoryScanResponse(scan: Scan, item: InventoryItem)

    fun assignScan(scan: Scan, quantity: Int)
}
