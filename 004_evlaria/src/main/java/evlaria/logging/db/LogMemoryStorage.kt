/*
 * Keeps log entries in a concurrent queue in insertion order, and getAllLog returns a copy of
 * them. Both deletion methods ignore their arguments and empty the queue. createLogFile builds the
 * file on the calling thread and passes the result, which may be null, to the callback.
 */
package evlaria.logging.db

import android.content.Context
import java.util.concurrent.ConcurrentLinkedQueue

class LogMemoryStorage : LogStorage {
    private final val logQueue = ConcurrentLinkedQueue<LogBringg>()
    override fun getAllLog(): MutableList<LogBringg> = logQueue.toMutableList()

    // for memory storage all messages are removed
    override fun deleteByTimeMsAndSize(timeCreated: Long, maxLogSizeInBytes: Long) {
        clear()
    }

    override fun createLogFile(context: Context, statusString: String, callback: LogFileCallback) {
        callback.onResult(LogFileGenerator().generateLogFile(context, allLog, statusString))
    }

    override fun add(logBringg: LogBringg) {
        logQueue.add(logBringg)
    }


    override fun clear() {
        logQueue.clear()
    }

    override fun delete(context: Context) = clear()
}
