/*
 * Turns the outcome of an end-shift request into one DisconnectResult for a go-offline caller and
 * clears the implementor's isGoingOffline flag. On success it reports SUCCESS. On failure it
 * reports DEVICE_OFFLINE when the connection is down, or the configuration result for error codes
 * -3, 7 or 8. Any other failure starts a forced shift sync and passes this object to the sync's
 * closure.
 */
package evlaria.customer

import evlaria.content.ResultCallback
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.shift.EndShiftCallback

class CustomerAsDriverImplementorGoOfflineClosure(private val implementor: CustomerAsDriverImplementor,
                                         val callback: ResultCallback<DisconnectResult>) : EndShiftCallback {

    override fun onEndShiftSuccess() {
        BringgLog.info(LogTag.END_SHIFT, "onEndShiftSuccess, customer interface is now offline")
        callback.onResult(DisconnectResult.SUCCESS)
        // The flag is reset only after the caller has been told. In onEndShiftFailure it is reset
        // before any branch runs.
        implementor.isGoingOffline = false
    }

    override fun onEndShiftFailure(errorCode: Int) {
        // Reset first, so the flag is already false when the forced sync path below begins.
        implementor.isGoingOffline = false
        val isNetworkAvailable = implementor.networkStateProvider.isConnectionStatusOnline
        BringgLog.info(LogTag.END_SHIFT, "onEndShiftFailure, isConnectionStatusOnline=$isNetworkAvailable, errorCode=$errorCode")
        if (!isNetworkAvailable) {
            callback.onResult(DisconnectResult.DEVICE_OFFLINE)
        }
        // these error codes mean the configuration requires actions before going offline
        else if (-3 == errorCode || 8 == errorCode || 7 == errorCode) {
            callback.onResult(DisconnectResult.CONFIGURATION_DEMANDS_ACTIONS_NOT_TAKEN_BEFORE_BECOMING_OFFLINE)
        }
        else {
            BringgLog.info(LogTag.END_SHIFT, "onEndShiftFailure, starting shift sync with server")
            // Resyncs shift state after a remote rejection; the synced state gives the caller's
            // one result.
            implementor.shiftActions.syncShiftStateWithServerForceBypassQueue(CustomerAsDriverImplementorGoOfflineOnEndShiftFailureClosure(this))
        }
    }

    override fun onEndShiftRetryLater() {
        val isNetworkAvailable = implementor.networkStateProvider.isConnectionStatusOnline
        BringgLog.info(LogTag.END_SHIFT, "onEndShiftRetryLater, isConnectionStatusOnline=$isNetworkAvailable")
        // While the network is up this method reports nothing and leaves isGoingOffline true, so
        // the caller waits for a later outcome.
        if (!isNetworkAvailable) {
            callback.onResult(DisconnectResult.DEVICE_OFFLINE)
            implementor.isGoingOffline = false
        }
    }
}
