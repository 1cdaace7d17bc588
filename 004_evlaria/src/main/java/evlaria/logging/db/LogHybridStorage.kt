/*
 * Provides a LogStorage that forwards every call to a replaceable inner storage, which starts as
 * an in-memory one. switchTo moves the buffered entries into a new storage. delete leaves an empty
 * memory storage in place, so later calls still have a target.
 */
package evlaria.logging.db

import android.content.Context
import evlaria.util.annotations.Mockable
import java.util.concurrent.TimeUnit

@Mockable
open class LogHybridStorage(private var storage: LogStorage = LogMemoryStorage()) : LogStorage {
    companion object {
        const val MAX_LOG_SIZE_IN_BYTES = (1 * 1024 * 1024).toLong() // 1MB log size
    }

    fun switchTo(newStorage: LogStorage) {
        // The new storage is trimmed before the old entries are copied in, so the moved entries
        // escape this trim; switching at time T uses the cutoff T minus 86,400,000 ms and the 1 MB
        // limit.
        newStorage.deleteByTimeMsAndSize(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1), MAX_LOG_SIZE_IN_BYTES)
        storage.allLog.forEach(newStorage::add)
        // Clearing keeps the old storage from holding a second copy of the moved entries.
        storage.clear()
        storage = newStorage
    }

    override fun getAllLog(): MutableList<LogBringg> = storage.allLog

    override fun deleteByTimeMsAndSize(timeCreated: Long, maxLogSizeInBytes: Long) = storage.deleteByTimeMsAndSize(timeCreated, maxLogSizeInBytes)

    override fun delete(context: Context) {
        storage.delete(context)
        // this storage is not usable anymore, switch to empty in memory to prevent exceptions
        storage = LogMemoryStorage()
    }

    override fun createLogFile(context: Context, statusString: String, callback: LogFileCallback) = storage.createLogFile(context, statusString, callback)

    override fun clear() = storage.clear()

    override fun add(logBringg: LogBringg) = storage.add(logBringg)

}
