/*
 * Runs logout only after a successful go-offline. On SUCCESS it logs out the active customer and
 * reports LogoutResult.SUCCESS; any other DisconnectResult skips logout and reports
 * GO_OFFLINE_BEFORE_LOGOUT_FAILED. Both results are posted to the main-thread executor.
 */
package evlaria.customer

import evlaria.content.ResultCallback
import evlaria.models.enums.LogoutResult

internal class CustomerAsDriverImplementorLogoutClosure (private val implementor: CustomerAsDriverImplementor,
                               private val callback: ResultCallback<LogoutResult>) : ResultCallback<DisconnectResult> {

    override fun onResult(result: DisconnectResult) {
        if (DisconnectResult.SUCCESS == result) {
            // Logout runs on the calling thread, before the result is posted.
            implementor.activeCustomerLoginActions.logout()
            implementor.sdkExecutors.mainThread().execute(object : Runnable {
                override fun run() {
                    callback.onResult(LogoutResult.SUCCESS)
                }
            })
        }
        else {
            implementor.sdkExecutors.mainThread().execute(object : Runnable {
                override fun run() {
                    callback.onResult(LogoutResult.GO_OFFLINE_BEFORE_LOGOUT_FAILED)
                }
            })
        }
    }
}
