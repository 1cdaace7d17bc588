package evlaria.content.announcements

import androidx.lifecycle.LiveData

/**
 * The dispatcher's messages to the driver, newest first.
 */
interface AdminMessageRepository {
    val messages: LiveData<List<AdminMessage>>

    fun markAsRead(messageId: Long)

    fun remove(messageId: Long)

    fun registerListener(listener: AdminMessageEventListener)

    fun unregisterListener(listener: AdminMessageEventListener)
}
