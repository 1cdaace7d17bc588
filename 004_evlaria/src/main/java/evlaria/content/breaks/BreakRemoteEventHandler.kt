package evlaria.content.breaks

import evlaria.SDKExecutors
import evlaria.logging.BringgLog
import evlaria.models.Break
import evlaria.providers.BreakProvider
import evlaria.storage.db.BreaksPersistentStorage
import evlaria.util.ext.isNotValidId
import org.json.JSONObject

class BreakRemoteEventHandler(
    private val breakMemoryUpdater: BreakMemoryUpdater,
    private val breakProvider: BreakProvider,
    @JvmField internal val breaksPersistentStorage: BreaksPersistentStorage,
    private val executors: SDKExecutors
) {
    private val logTag = BreakRemoteEventHandler::class.java.simpleName

    /**
     * Applies a remote break event to memory and then, on the disk executor, to the database.
     */
    fun handleBreakUpdateEvent(args: JSONObject) {
        // optLong returns 0 when id is absent or unparsable, which isNotValidId then rejects.
        val id = args.optLong("id")
        if (id.isNotValidId()) {
            BringgLog.error(logTag,"handleBreakUpdateEvent: invalid break id [$id]")
            return
        }

        // Presence of a non-null delete_at or actual_end_time alone marks the break for removal.
        val deleteIt = !args.isNull("delete_at")
        val endIt = !args.isNull("actual_end_time")

        val currentBreakCopy = breakProvider.getBreak(id)

        // A deleted or ended break that was never known is ignored rather than added.
        if (currentBreakCopy == null) { // break is unknown, may need to add it
            if (!deleteIt && !endIt) {
                Break(args).let { newBreak ->
                    BringgLog.info(logTag, "remote update: adding new break [${newBreak.id}]")

                    breakMemoryUpdater.addBreak(newBreak) // update in memory
                    executors.disk().execute { breaksPersistentStorage.addBreak(newBreak) } // save to DB
                }
            }

            return
        }

        // Deleted and ended breaks are handled alike: both are removed.
        if (deleteIt || endIt) { // break has been either deleted or ended, need to remove it
            BringgLog.info(logTag, "remote update: removing break [$id]")

            breakMemoryUpdater.removeBreak(id) // update in memory
            executors.disk().execute { breaksPersistentStorage.removeBreak(id) } // save to DB
            return
        }

        // else — need to update the break
        Break(args).let { updatedBreak ->
            if (currentBreakCopy == updatedBreak) { // have nothing to update
                // Equality of the parsed event with the stored copy skips redundant memory and
                // disk writes.
                BringgLog.debug(logTag, "handleBreakUpdateEvent: ignoring event (nothing to update)")
                return
            }

            BringgLog.info(logTag, "remote update: updating break [${updatedBreak.id}]")

            breakMemoryUpdater.updateBreak(updatedBreak) // update in memory
            executors.disk().execute { breaksPersistentStorage.updateBreak(updatedBreak) } // save to DB
        }
    }
}
