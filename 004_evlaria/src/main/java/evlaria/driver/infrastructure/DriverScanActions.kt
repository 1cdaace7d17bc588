package evlaria.driver.infrastructure

import evlaria.controllers.scan.InventoryScanActions
import evlaria.controllers.scan.TaskScanActions

/**
 * Scanning: codes that concern tasks, and codes of inventory items.
 */
interface DriverScanActions {
    val task: TaskScanActions
    val inventory: InventoryScanActions
}
