/*
 * Wraps another InventoryScanActions and forwards each scan call to it only while
 * loginStateProvider reports a logged-in user. When the user is not logged in, each method skips
 * the wrapped scanActions and returns a MutableLiveData already holding an error result with
 * NOT_LOGGED_IN. Callers therefore observe the same LiveData shape either way. Login state is read
 * on every call rather than cached, so a logout affects the next request. No state is shared
 * between the methods and they need no particular call order.
 */
package evlaria.driver.implementation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.account.LoginStateProvider
import evlaria.controllers.scan.InventoryScanActions
import evlaria.controllers.scan.InventoryScanOptions
import evlaria.driver.model.result.CreateInventoryScanResult
import evlaria.driver.model.result.DriverScanResult
import evlaria.driver.model.result.FindInventoryScanResult
import evlaria.driver.model.result.UnloadInventoryResult
import evlaria.models.InventoryBuilder
import evlaria.models.scan.ScanData

/**
 * Handles all the scan inventory actions for drivers (creating, assigning, marking inventory).
 *
 * The login state is checked before any call.
 */
internal class DriverInventoryScanActions(
    val loginStateProvider: LoginStateProvider,
    val scanActions: InventoryScanActions
): InventoryScanActions {

    /**
     * Finds the first InventoryItem that its status is remaining and verify the [scanData]
     */
    override fun findFirstRemainingItem(waypointId: Long, scanData: ScanData, scanOptions: InventoryScanOptions):
            LiveData<FindInventoryScanResult> {
        return if (loginStateProvider.isLoggedIn()) {
            scanActions.findFirstRemainingItem(waypointId, scanData, scanOptions)
        } else {
            // MutableLiveData(value) starts with its value set, so an observer receives this error
            // as soon as it starts observing, without any asynchronous work.
            MutableLiveData(FindInventoryScanResult.Error(DriverScanResult.ErrorCode.NOT_LOGGED_IN))
        }
    }

    /**
     * Updates the status of the inventory based on the [scanData]
     */
    override fun markItemScanned(inventoryId: Long, scanData: ScanData, scanOptions: InventoryScanOptions):
            LiveData<DriverScanResult> {
        return if (loginStateProvider.isLoggedIn()) {
            scanActions.markItemScanned(inventoryId, scanData, scanOptions)
        } else {
            MutableLiveData(DriverScanResult.Error(DriverScanResult.ErrorCode.NOT_LOGGED_IN))
        }
    }

    /**
     * Adding a list of [scanData] string values to an InventoryItem
     */
    override fun assignScanString(inventoryId: Long, scanData: ScanData): LiveData<DriverScanResult> {

        return if (loginStateProvider.isLoggedIn()) {
            scanActions.assignScanString(inventoryId, scanData)
        } else {
            MutableLiveData(DriverScanResult.Error(DriverScanResult.ErrorCode.NOT_LOGGED_IN))
        }
    }

    override fun createInventory(inventoryBuilder: InventoryBuilder, scanData: ScanData): LiveData<CreateInventoryScanResult> {
        return if (loginStateProvider.isLoggedIn()) {
            scanActions.createInventory(inventoryBuilder, scanData)
        } else {
            // Create failures use CreateInventoryScanResult's own ErrorCode enum, while the other
            // methods use DriverScanResult.ErrorCode.
            MutableLiveData(CreateInventoryScanResult.Error(CreateInventoryScanResult.ErrorCode.NOT_LOGGED_IN))
        }
    }

    override fun unloadInventory(inventoryId: Long, scanData: ScanData): LiveData<UnloadInventoryResult> {
        return if (loginStateProvider.isLoggedIn()) {
            scanActions.unloadInventory(inventoryId, scanData)
        } else {
            // UnloadInventoryResult.Error takes a DriverScanResult.ErrorCode rather than an enum
            // of its own.
            MutableLiveData(UnloadInventoryResult.Error(DriverScanResult.ErrorCode.NOT_LOGGED_IN))
        }
    }
}
