/*
 * Declares one blocking call that fetches users by their ids.
 */
package evlaria.chat.interfaces

import androidx.annotation.WorkerThread
import evlaria.chat.models.ChatUser

interface ChatUserApi {
    @WorkerThread
    fun fetchUsers(userIds: Collection<Long>): Collection<ChatUser>?
}
