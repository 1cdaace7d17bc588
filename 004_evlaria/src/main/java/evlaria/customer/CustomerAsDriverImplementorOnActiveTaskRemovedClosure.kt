/*
 * Receives the disconnect result of the shift ended after a customer order is done, and only logs
 * it.
 */
package evlaria.customer

import evlaria.content.ResultCallback
import evlaria.logging.BringgLog
import evlaria.logging.LogTag

internal class CustomerAsDriverImplementorOnActiveTaskRemovedClosure: ResultCallback<DisconnectResult> {

    override fun onResult(result: DisconnectResult) {
        BringgLog.info(LogTag.END_SHIFT, "ended shift after customer order is done, disconnectResult=${result}")
    }
}
