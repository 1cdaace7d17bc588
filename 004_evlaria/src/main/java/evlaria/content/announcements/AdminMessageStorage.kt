/*
 * Keeps the admin messages in a map keyed by id, mirrors each change to MessageStorage on the disk
 * executor, and posts a sorted snapshot to LiveData after every change. onNewMessage stores the
 * message, publishes it and then tells the registered listeners on the main thread. init must run
 * once to load the saved messages into memory.
 */
package evlaria.content.announcements

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.storage.db.MessageStorage
import evlaria.util.Executors
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Keeps the dispatcher's messages in memory and in storage, and tells the registered listeners
 * (on the main thread) of each new one.
 */
class AdminMessageStorage(
    private val storage: MessageStorage,
    private val executors: Executors
) : AdminMessageRepository, AdminMessageEventListener {

    private val messagesById = ConcurrentHashMap<Long, AdminMessage>()
    private val messagesLiveData = MutableLiveData<List<AdminMessage>>(emptyList())
    private val listeners = CopyOnWriteArraySet<AdminMessageEventListener>()

    override val messages: LiveData<List<AdminMessage>> get() = messagesLiveData

    /** Loads the stored messages. */
    fun init() {
        executors.disk().execute {
            storage.messages.forEach { messagesById[it.id] = it }
            publish()
        }
    }

    override fun onNewMessage(messageId: Long, author: String, message: String, time: Long) {
        val adminMessage = AdminMessage(messageId, author, message, time)
        messagesById[messageId] = adminMessage
        // postValue may merge several quick posts into one, which is harmless because each post
        // carries the full list.
        publish()
        executors.disk().execute { storage.addMessage(adminMessage) }
        executors.mainThread().execute {
            // The set is copy-on-write, so a listener that unregisters during this loop does not
            // break it.
            listeners.forEach { it.onNewMessage(messageId, author, message, time) }
        }
    }

    override fun markAsRead(messageId: Long) {
        val message = messagesById[messageId] ?: return
        message.markAsRead(System.currentTimeMillis())
        publish()
        executors.disk().execute { storage.addMessage(message) }
    }

    override fun remove(messageId: Long) {
        if (messagesById.remove(messageId) != null) {
            publish()
        }
        // The delete runs even when the id was not in memory, so it also clears a stored row that
        // init has not loaded yet.
        executors.disk().execute { storage.removeMessageById(messageId) }
    }

    override fun registerListener(listener: AdminMessageEventListener) {
        listeners.add(listener)
    }

    override fun unregisterListener(listener: AdminMessageEventListener) {
        listeners.remove(listener)
    }

    private fun publish() {
        // Newest first: createdAt 200 comes before 100.
        messagesLiveData.postValue(messagesById.values.sortedByDescending { it.createdAt })
    }
}
