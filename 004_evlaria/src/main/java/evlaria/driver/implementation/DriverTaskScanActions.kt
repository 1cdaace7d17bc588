/*
 * Wraps another TaskScanActions and puts a login check in front of inventory search, scan
 * attachment and ownership calls. When the user is logged out, each method returns a LiveData
 * already holding NOT_LOGGED_IN and never calls the wrapped object. Otherwise the wrapped object's
 * LiveData is returned as is, and shift state is never consulted.
 */
package evlaria.driver.implementation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.account.LoginStateProvider
import evlaria.controllers.scan.InventoryScanOptions
import evlaria.controllers.scan.TaskScanActions
import evlaria.controllers.scan.WaypointScanResult
import evlaria.driver.model.result.FindInventoryResult
import evlaria.driver.model.result.TakeOwnershipResult
import evlaria.models.scan.ScanData

/**
 * It implements the same interface it wraps, so it can stand wherever a TaskScanActions is
 * expected.
 */
internal class DriverTaskScanActions(
    private val loginStateProvider: LoginStateProvider,
    private val scanActions: TaskScanActions
) : TaskScanActions {

    override fun findInventoryItems(scanString: String, scanOptions: InventoryScanOptions)
            : LiveData<FindInventoryResult> {

        if (!loginStateProvider.isLoggedIn) {
            return MutableLiveData(FindInventoryResult.Error(
                    FindInventoryResult.ErrorCode.NOT_LOGGED_IN))
        }

        return scanActions.findInventoryItems(scanString, scanOptions)
    }

    override fun attachScan(waypointId: Long, scanData: ScanData)
            : LiveData<WaypointScanResult> {

        if (!loginStateProvider.isLoggedIn) {
            return MutableLiveData(WaypointScanResult.Error(
                    WaypointScanResult.ErrorCode.NOT_LOGGED_IN))
        }

        // waypointId is passed on without any local lookup.
        return scanActions.attachScan(waypointId, scanData)
    }

    override fun takeOwnership(scanData: ScanData): LiveData<TakeOwnershipResult> {
        if (!loginStateProvider.isLoggedIn) {
            return MutableLiveData(TakeOwnershipResult.Error(
                    TakeOwnershipResult.ErrorCode.NOT_LOGGED_IN))
        }

        return scanActions.takeOwnership(scanData)
    }
}
