package evlaria.chat.interfaces

import androidx.annotation.WorkerThread

/**
 * The whole chat store of the device.
 */
interface ChatDataStorage {
    /** Removes the messages, conversations and users, keeping the database. */
    @WorkerThread
    fun clearAllData()
}
