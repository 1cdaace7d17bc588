/*
 * Turns an end-shift failure into a disconnect result by checking the shift status synced with the
 * server. If the shift is still on, the parent's callback gets ACTION_REJECTED_BY_REMOTE, and if
 * it is off, SUCCESS. If the sync itself fails, the result is also ACTION_REJECTED_BY_REMOTE.
 */
package evlaria.customer

import evlaria.content.ResultCallback
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.shift.GetShiftResultCallback
import evlaria.shift.Shift

class CustomerAsDriverImplementorGoOfflineOnEndShiftFailureClosure(private val parent: CustomerAsDriverImplementorGoOfflineClosure) : GetShiftResultCallback {
    override fun onGetShiftStatusResult(shift: Shift) {
        BringgLog.info(LogTag.END_SHIFT, "onEndShiftFailure, synced isOn=${shift.isOn()}, shift=$shift")
        // The synced state decides the result, so an end-shift request that failed but left the
        // shift off still counts as SUCCESS.
        parent.callback.onResult(
                if (shift.isOn()) {
                    DisconnectResult.ACTION_REJECTED_BY_REMOTE
                } else {
                    DisconnectResult.SUCCESS
                }
        )
    }

    override fun onGetShiftStatusFailed(lastKnownShift: Shift?) {
        // a failed sync is reported as rejected, the user may still be on shift
        BringgLog.info(LogTag.END_SHIFT, "onGetShiftStatusFailed, failed to sync shift state with server, lastShift=$lastKnownShift")
        parent.callback.onResult(DisconnectResult.ACTION_REJECTED_BY_REMOTE)
    }
}
