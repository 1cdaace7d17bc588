/*
 * Starts and ends breaks by running precondition checks in a fixed order, then changing the break,
 * the in-memory store, the server and the database. Each action returns the first failed check as
 * an error result. On success, the memory update and the API call run on the caller's thread,
 * while the database write is queued on the disk executor. The timestamp comes from now(), which
 * tests can override.
 */
package evlaria.content.breaks

import androidx.annotation.VisibleForTesting
import evlaria.SDKExecutors
import evlaria.connection.http.api.BreaksApi
import evlaria.content.breaks.BreakActionResult.Error.*
import evlaria.logging.BringgLog
import evlaria.models.Break
import evlaria.providers.BreakProvider
import evlaria.providers.LocationProvider
import evlaria.providers.ShiftStateProvider
import evlaria.storage.db.BreaksPersistentStorage
import evlaria.util.annotations.Mockable
import evlaria.util.ext.orEmpty

@Mockable
open class BreakActionsExecutor(
    private val breakProvider: BreakProvider,
    private val breaksApi: BreaksApi,
    private val breaksStorage: BreaksPersistentStorage,
    private val breakMemoryUpdater: BreakMemoryUpdater,
    private val shiftStateProvider: ShiftStateProvider,
    private val locationProvider: LocationProvider,
    private val executors: SDKExecutors
) : BreakActions {

    private val logTag = BreakActionsExecutor::class.java.simpleName

    /**
     * Type code passed with every API call made by both actions.
     */
    val TYPE_MANUAL = 0

    override fun startBreak(id: Long): BreakActionResult {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(logTag, "startBreak: driver is off shift. id = [$id]")
            return BreakActionResult(error = NOT_ONLINE)
        }

        val breakItem = breakProvider.getBreak(id) ?: run {
            BringgLog.error(logTag, "startBreak: break not found. id = [$id]")
            return BreakActionResult(error = BREAK_NOT_FOUND)
        }

        // This runs after the lookup, so an unknown id reports BREAK_NOT_FOUND even if another
        // break is active. Any active break blocks the start, including the requested one, so that
        // case gives ALREADY_ON_A_BREAK, not ALREADY_STARTED.
        if (breakProvider.getBreaks().any { it.isActive }) {
            BringgLog.error(logTag, "startBreak: driver is already on a break. id = [$id]")
            return BreakActionResult(error = ALREADY_ON_A_BREAK)
        }

        // The location and time are read once and reused for both the break and the API call.
        val currentLocation = locationProvider.lastLocation.orEmpty()
        val time = now()

        // If start returns false, nothing is written and the result is ALREADY_STARTED.
        if (breakItem.start(time, currentLocation)) { // start the break and update API
            breakMemoryUpdater.updateBreak(breakItem) // update in memory
            breaksApi.startBreak(id, currentLocation.latitude, currentLocation.longitude, time, TYPE_MANUAL)

            // Memory is updated synchronously but the DB write runs later, so a DB read right
            // after return may still see the old break.
            executors.disk().execute {
                breaksStorage.updateBreak(breakItem)  // save to DB
            }

            return BreakActionResult.success
        }

        return BreakActionResult(error = ALREADY_STARTED)
    }

    @VisibleForTesting
    internal open fun now(): Long = System.currentTimeMillis()

    override fun endBreak(id: Long): BreakActionResult {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(logTag, "endBreak: driver is off shift. id = [$id]")
            return BreakActionResult(error = NOT_ONLINE)
        }

        val breakItem = breakProvider.getBreak(id) ?: run {
            BringgLog.error(logTag, "endBreak: break not found. id = [$id]")
            return BreakActionResult(error = BREAK_NOT_FOUND)
        }

        // Unlike startBreak, there is no check for other active breaks; only this break's started
        // state matters.
        if (!breakItem.hasStarted) {
            BringgLog.error(logTag, "endBreak: break not started. id = [$id]")
            return BreakActionResult(error = BREAK_NOT_STARTED)
        }

        val currentLocation = locationProvider.lastLocation.orEmpty()
        val time = now()

        if (breakItem.end(time, currentLocation)) { // end the break and update API
            // An ended break is removed from memory and the DB rather than updated.
            breakMemoryUpdater.removeBreak(id) // update in memory
            breaksApi.endBreak(id, currentLocation.latitude, currentLocation.longitude, time, TYPE_MANUAL)

            executors.disk().execute {
                breaksStorage.removeBreak(id)     // save to DB
            }

            return BreakActionResult.success
        }

        return BreakActionResult(error = ALREADY_ENDED)
    }
}
