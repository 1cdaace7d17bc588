/*
 * Models the outcome of scanning inventory after a search as one of three nested cases; the
 * private constructor blocks subclasses declared outside this class.
 */
package evlaria.driver.model.result

import evlaria.models.Inventory
import evlaria.models.Task
import evlaria.models.Waypoint

abstract class FindInventoryScanResult private constructor(){
    data class Success(val inventory: Inventory) : FindInventoryScanResult()
    /**
     * Reuses DriverScanResult's error codes instead of defining its own set.
     */
    data class Error(val error: DriverScanResult.ErrorCode) : FindInventoryScanResult()
    data class DifferentDestination(val task: Task, val waypoint: Waypoint, val inventory: Inventory) : FindInventoryScanResult()
}
