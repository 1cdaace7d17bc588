package evlaria.driver.model.result

import evlaria.models.Inventory

/**
 * Private constructor: only the nested subclasses below can extend this, so a when over the result
 * covers every case it can take.
 */
abstract class DriverScanResult private constructor(){
    enum class ErrorCode{
        /** the SDK is not authenticated with the servers */
        NOT_LOGGED_IN,

        /** the SDK is not online on the dispatcher */
        NOT_ONLINE,

        /** there isn't any ongoing task */
        TASK_NOT_FOUND,

        /** a waypoint containing inventory has been selected but the current driver is not on it*/
        WAYPOINT_NOT_FOUND,

        /** the selected waypoint doesn't contain an item with the scanned label */
        ITEM_NOT_FOUND,

        /** the inventory has been scanned but is invalid */
        INVALID_SCAN
    }
    /**
     * Success, InvalidItemScan and ItemAlreadyScanned carry the scanned inventory; Error carries
     * only a code.
     */
    data class Success(val inventory: Inventory) : DriverScanResult()
    data class InvalidItemScan(val inventory: Inventory) : DriverScanResult()
    data class ItemAlreadyScanned(val inventory: Inventory) : DriverScanResult()
    data class Error(val error: ErrorCode) : DriverScanResult()
}
