/*
 * Wraps shift start and end for the driver interface, turning ShiftActions callbacks into one
 * ShiftStartResult or ShiftEndResult. Each call first checks login and the current shift state, so
 * a request that is already satisfied succeeds without contacting ShiftActions. Failures are
 * sorted in a fixed order: an offline connection first, then specific error codes that attach
 * pending driver actions for the matching rule, then the raw code.
 */
package evlaria.driver.implementation

import evlaria.NetworkStateProvider
import evlaria.ShiftActions
import evlaria.account.LoginStateProvider
import evlaria.content.ResultCallback
import evlaria.driver.infrastructure.DriverShiftActions
import evlaria.driver.model.result.ShiftEndResult
import evlaria.driver.model.result.ShiftStartResult
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.enums.DriverActionRule
import evlaria.providers.ConfigProvider
import evlaria.providers.ShiftStateProvider
import evlaria.shift.EndShiftCallback
import evlaria.shift.StartShiftCallback

internal class DriverSdkShiftActions(
    private val configProvider: ConfigProvider,
    private val loginStateProvider: LoginStateProvider,
    private val shiftStateProvider: ShiftStateProvider,
    private val networkStateProvider: NetworkStateProvider,
    private val shiftActions: ShiftActions
) : DriverShiftActions {

    private val tag = "DriverSdkShiftActions"

    /**
     * Not logged in yields NOT_LOGGED_IN, and being already on shift counts as success.
     */
    override fun startShift(callback: ResultCallback<ShiftStartResult>) {
        if (!loginStateProvider.isLoggedIn) {
            callback.onResult(ShiftStartResult(ShiftStartResult.Error.NOT_LOGGED_IN))
            return
        }
        if (shiftStateProvider.isOnShift) {
            callback.onResult(ShiftStartResult())
            return
        }
        shiftActions.startShiftAndWaitForApproval(true, object : StartShiftCallback {
            override fun onShiftStarted() {
                callback.onResult(ShiftStartResult())
            }

            // The offered force-new-shift option is not used; the failure goes through the same
            // handling with its code.
            override fun onShiftStartFailedWithOptionToForceNewShift(forceNewShift: Boolean, errorCode: Int) {
                onShiftStartFailed(errorCode)
            }

            override fun onShiftStartFailed(errorCode: Int) {
                BringgLog.error(tag, "become online failed, errorCode=$errorCode")
                // Being offline wins over the error code, so any code reported while offline
                // becomes NETWORK_ERROR.
                if (!networkStateProvider.isConnectionStatusOnline) {
                    callback.onResult(ShiftStartResult(ShiftStartResult.Error.NETWORK_ERROR))
                    return
                }
                // Codes -3 and 8 both give ACTIONS_NOT_DISPLAYED with the undisplayed
                // BEFORE_START_SHIFT actions, while 7 gives ACTIONS_REQUIRED with the unfulfilled
                // mandatory ones. For example, code 7 while online returns ACTIONS_REQUIRED plus
                // that list.
                when (errorCode) {
                    -3 -> {
                        val actions = configProvider.configuration.userStateActionsProvider.getUnDisplayedActionsByRule(DriverActionRule.BEFORE_START_SHIFT)
                        callback.onResult(ShiftStartResult(ShiftStartResult.Error.ACTIONS_NOT_DISPLAYED, actions))
                    }
                    7 -> {
                        val actions = configProvider.configuration.userStateActionsProvider.getUnFulfilledMandatoryActionsByRule(DriverActionRule.BEFORE_START_SHIFT)
                        callback.onResult(ShiftStartResult(ShiftStartResult.Error.ACTIONS_REQUIRED, actions))
                    }
                    8 -> {
                        val actions = configProvider.configuration.userStateActionsProvider.getUnDisplayedActionsByRule(DriverActionRule.BEFORE_START_SHIFT)
                        callback.onResult(ShiftStartResult(ShiftStartResult.Error.ACTIONS_NOT_DISPLAYED, actions))
                    }
                    else -> {
                        // Any other code is handed to the result as is.
                        callback.onResult(ShiftStartResult(errorCode))
                    }
                }
            }
        })
    }

    /**
     * Mirrors startShift: not logged in yields NOT_LOGGED_IN, and not being on shift already
     * counts as a finished end.
     */
    override fun endShift(callback: ResultCallback<ShiftEndResult>) {
        if (!loginStateProvider.isLoggedIn) {
            callback.onResult(ShiftEndResult(ShiftEndResult.Error.NOT_LOGGED_IN))
            return
        }
        if (!shiftStateProvider.isOnShift) {
            callback.onResult(ShiftEndResult())
            return
        }
        shiftActions.endShift(object : EndShiftCallback {
            // Reports only when the device is offline, as DEVICE_OFFLINE; while online this
            // callback posts no result.
            override fun onEndShiftRetryLater() {
                val isConnectionStatusOnline = networkStateProvider.isConnectionStatusOnline
                BringgLog.info(LogTag.END_SHIFT, "onEndShiftRetryLater, isConnectionStatusOnline=${isConnectionStatusOnline}")
                if (!isConnectionStatusOnline) {
                    callback.onResult(ShiftEndResult(ShiftEndResult.Error.DEVICE_OFFLINE))
                }
            }

            override fun onEndShiftSuccess() {
                BringgLog.info(LogTag.END_SHIFT, "onEndShiftSuccess, customer interface is now offline")
                callback.onResult(ShiftEndResult())
            }

            // Offline is checked first and reported as DEVICE_OFFLINE. Codes then map as in
            // startShift, but with BEFORE_END_SHIFT actions.
            override fun onEndShiftFailure(errorCode: Int) {
                val isConnectionStatusOnline = networkStateProvider.isConnectionStatusOnline
                BringgLog.info(LogTag.END_SHIFT, "onEndShiftFailure, isConnectionStatusOnline=${isConnectionStatusOnline}, errorCode=$errorCode")
                if (!isConnectionStatusOnline) {
                    callback.onResult(ShiftEndResult(ShiftEndResult.Error.DEVICE_OFFLINE))
                    return
                }
                when (errorCode) {
                    -3 -> {
                        val actions = configProvider.configuration.userStateActionsProvider.getUnDisplayedActionsByRule(DriverActionRule.BEFORE_END_SHIFT)
                        callback.onResult(ShiftEndResult(ShiftEndResult.Error.ACTIONS_NOT_DISPLAYED, actions))
                    }
                    7 -> {
                        val actions = configProvider.configuration.userStateActionsProvider.getUnFulfilledMandatoryActionsByRule(DriverActionRule.BEFORE_END_SHIFT)
                        callback.onResult(ShiftEndResult(ShiftEndResult.Error.ACTIONS_REQUIRED, actions))
                    }
                    8 -> {
                        val actions = configProvider.configuration.userStateActionsProvider.getUnDisplayedActionsByRule(DriverActionRule.BEFORE_END_SHIFT)
                        callback.onResult(ShiftEndResult(ShiftEndResult.Error.ACTIONS_NOT_DISPLAYED, actions))
                    }
                    else -> {
                        // Unmapped codes pass through unchanged.
                        callback.onResult(ShiftEndResult(errorCode))
                    }
                }
            }
        })
    }
}
