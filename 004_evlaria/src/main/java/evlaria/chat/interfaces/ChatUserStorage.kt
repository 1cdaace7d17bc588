package evlaria.chat.interfaces

import androidx.annotation.WorkerThread
import evlaria.chat.models.ChatUser

/**
 * The chat users kept on the device.
 */
interface ChatUserStorage {
    @get:WorkerThread
    val allUsers: Collection<ChatUser>

    @WorkerThread
    fun storeUsers(users: Collection<@JvmSuppressWildcards ChatUser>)

    @WorkerThread
    fun deleteAllUsers()
}
