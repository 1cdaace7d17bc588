/*
 * Guards inventory quantity changes behind login and shift checks before passing them to
 * InventoryActions. Both methods check login first, then shift. If a check fails, they return an
 * already-filled MutableLiveData with the matching error code and never call InventoryActions. The
 * increment returns InventoryActions' LiveData as is. Accept turns the callback-based
 * applyQuantity into a new LiveData.
 */
package evlaria.driver.implementation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.account.LoginStateProvider
import evlaria.content.ResultCallback
import evlaria.content.inventory.InventoryActions
import evlaria.content.inventory.InventoryIncrementQtyResult
import evlaria.content.inventory.InventoryQtyChangeResult
import evlaria.driver.infrastructure.DriverInventoryActions
import evlaria.providers.ShiftStateProvider

internal class DriverSdkInventoryActions(
    val loginStateProvider: LoginStateProvider,
    val shiftStateProvider: ShiftStateProvider,
    val inventoryActions: InventoryActions
) : DriverInventoryActions {

    override fun incrementCurrentQuantity(inventoryId: Long): LiveData<InventoryIncrementQtyResult> {
        // Login is checked first, so a driver who is both logged out and off shift gets
        // NOT_LOGGED_IN.
        if (!loginStateProvider.isLoggedIn()) {
            return MutableLiveData(
                InventoryIncrementQtyResult.Error(InventoryIncrementQtyResult.ErrorCode.NOT_LOGGED_IN)
            )
        }

        // Being off shift is reported as NOT_ONLINE.
        if (!shiftStateProvider.isOnShift()) {
            return MutableLiveData(
                InventoryIncrementQtyResult.Error(InventoryIncrementQtyResult.ErrorCode.NOT_ONLINE)
            )
        }

        return inventoryActions.incrementCurrentQuantity(inventoryId)
    }

    override fun accept(inventoryId: Long, acceptedQuantity: Int): LiveData<InventoryQtyChangeResult> {
        // Same check order and error codes as incrementCurrentQuantity, using the
        // InventoryQtyChangeResult error type.
        if (!loginStateProvider.isLoggedIn()) {
            return MutableLiveData(
                InventoryQtyChangeResult.Error(InventoryQtyChangeResult.ErrorCode.NOT_LOGGED_IN)
            )
        }

        if (!shiftStateProvider.isOnShift()) {
            return MutableLiveData(
                InventoryQtyChangeResult.Error(InventoryQtyChangeResult.ErrorCode.NOT_ONLINE)
            )
        }

        // Returned empty and filled only when applyQuantity's callback arrives; postValue lets
        // that callback come from any thread.
        val data = MutableLiveData<InventoryQtyChangeResult>()
        inventoryActions.applyQuantity(inventoryId, acceptedQuantity,
            object : ResultCallback<InventoryQtyChangeResult> {
                override fun onResult(result: InventoryQtyChangeResult) {
                    data.postValue(result)
                }
            }
        )
        return data
    }

}
