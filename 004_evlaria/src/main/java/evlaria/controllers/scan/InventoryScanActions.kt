package evlaria.controllers.scan

import androidx.lifecycle.LiveData
import evlaria.driver.model.result.CreateInventoryScanResult
import evlaria.driver.model.result.DriverScanResult
import evlaria.driver.model.result.FindInventoryScanResult
import evlaria.driver.model.result.UnloadInventoryResult
import evlaria.models.InventoryBuilder
import evlaria.models.scan.ScanData

/**
 * Inventory Scan Actions
 */
interface InventoryScanActions {

    /**
     * Find item first remaining in waypoint based on
     * scan string value and provided search options
     *
     * @param waypointId id of waypoint
     * @param scanData scan data
     * @param scanOptions options how to search inventory in waypoint
     */
    fun findFirstRemainingItem(
        waypointId: Long,
        scanData: ScanData,
        scanOptions : InventoryScanOptions
    ) : LiveData<FindInventoryScanResult>

    /**
     * Mark item scanned based on scan string value and provided search options
     *
     * @param inventoryId id of inventory
     * @param scanData scan data
     * @param scanOptions options how to match the scan string
     */
    fun markItemScanned(
        inventoryId: Long,
        scanData: ScanData,
        scanOptions: InventoryScanOptions
    ): LiveData<DriverScanResult>

    /**
     * Set inventory scan code
     * @param inventoryId id of inventory
     * @param scanData scan data
     */
    fun assignScanString(inventoryId: Long, scanData: ScanData) : LiveData<DriverScanResult>

    /**
     * Create inventory
     * @param inventoryBuilder inventory builder
     * @param scanData init inventory code using scan data
     */
    fun createInventory(
        inventoryBuilder: InventoryBuilder,
        scanData: ScanData
    ) : LiveData<CreateInventoryScanResult>

    /**
     * Unload inventory using its id and scan string value
     * @param inventoryId id of inventory
     * @param scanData scan data
     */
    fun unloadInventory(inventoryId: Long, scanData: ScanData) : LiveData<UnloadInventoryResult>
}
