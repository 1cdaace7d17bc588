/*
 * Declares shift start and end; each reports its own result type, ShiftStartResult or
 * ShiftEndResult, to the callback it is given.
 */
package evlaria.driver.infrastructure

import evlaria.content.ResultCallback
import evlaria.driver.model.result.ShiftEndResult
import evlaria.driver.model.result.ShiftStartResult

/**
 * Starting and ending the driver's shift.
 */
interface DriverShiftActions {
    fun startShift(callback: ResultCallback<ShiftStartResult>)
    fun endShift(callback: ResultCallback<ShiftEndResult>)
}
