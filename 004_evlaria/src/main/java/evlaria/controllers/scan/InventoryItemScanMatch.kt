package evlaria.controllers.scan

import evlaria.controllers.ScanManager
import evlaria.models.InventoryItem

/** Whether the scanned code matches this item under the scan options. */
internal fun InventoryItem.match(scanString: String, scanOptions: InventoryScanOptions): Boolean =
    ScanManager.matches(this, scanOptions, scanString)
