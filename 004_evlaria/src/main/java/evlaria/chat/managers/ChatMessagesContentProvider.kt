/*
 * Gives a conversation's chat messages by reading local storage first and asking the remote API
 * only when storage has nothing, and uploads outgoing or unsent messages. Any message that comes
 * from the server is marked SYNCED_TO_SERVER and stored, and callers get back what storage
 * returns. An upload first stores the batch as SENDING, then sends it, and
 * ChatMessagesSynchronizer sets each message's final state before it is stored again. If the
 * server accepts fewer messages than were sent, each conversation that still has unsent messages
 * is fetched again. States are changed in place on the message objects passed in.
 */
package evlaria.chat.managers

import android.util.Log

import androidx.annotation.WorkerThread

import evlaria.chat.enums.ChatMessageState
import evlaria.chat.interfaces.ChatMessageApi
import evlaria.chat.interfaces.ChatMessageStorage
import evlaria.chat.managers.messages.ChatMessagesSynchronizer
import evlaria.chat.models.ChatMessage
import evlaria.logging.BringgLog
import evlaria.util.annotations.Mockable

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashMap

@Mockable
class ChatMessagesContentProvider(private val storage: ChatMessageStorage, private val api: ChatMessageApi) {

	@WorkerThread
	fun getMessagesBefore(conversationId: Long, date: Date): Collection<ChatMessage> {
		// Any non-empty local result is returned as is, and only an empty one triggers the remote
		// fetch.
		var messages = storage.getMessagesBefore(conversationId, date)
		if (messages.isEmpty()) {
			val remoteResult = api.fetchMessagesBefore(conversationId, date)
			messages = markSyncedAndStore(remoteResult)
		}
		return messages
	}

	@WorkerThread
	fun getMessagesAfter(conversationId: Long, date: Date): Collection<ChatMessage> {
		var messages = storage.getMessagesAfter(conversationId, date)
		if (messages.isEmpty()) {
			val remoteResult = api.fetchMessagesAfter(conversationId, date)
			messages = markSyncedAndStore(remoteResult)
		}
		return messages
	}

	fun fetchLastMessages(conversationId: Long): Collection<ChatMessage> {
		// Always asks the server, using the current time as the upper bound, and never reads
		// storage first.
		val remoteResult = api.fetchMessagesBefore(conversationId, Date())
		return markSyncedAndStore(remoteResult)
	}

	@WorkerThread
	fun sendMessage(message: ChatMessage): Collection<ChatMessage> {
		val conversationId = message.conversationId
		val chatMessages = listOf(message)
		// The message is saved before it is sent, so it is kept locally even if the upload fails;
		// an empty result from storage means nothing is sent.
		val response = storage.storeMessages(chatMessages)
		if (response.isEmpty()) {
			return response
		}
		val sentMessages = sendAndGroupByConversation(response)
		val all = sentMessages[conversationId]
		// With no result for this message's conversation, the stored copy is returned instead of
		// any server result.
		if (all.isNullOrEmpty()) {
			return response
		}
		// After a send that worked, any other messages still unsent are also retried, and their
		// results are added to the returned collection.
		val reSyncMessages = reSyncMessagesWithServer()
		return all + reSyncMessages
	}

	fun syncMessagesWithServer(conversationId: Long): Collection<ChatMessage> {
		val unSentMessages = storage.unSentMessages
		if (unSentMessages.isEmpty()) {
			return emptyList()
		}
		// Sending in clientTimestamp order keeps the upload in creation order; only the given
		// conversation's results are returned, though every unsent message is sent.
		val sentMessages = sendAndGroupByConversation(unSentMessages.sortedBy { it.clientTimestamp })
		return sentMessages[conversationId] ?: emptyList()
	}

	@WorkerThread
	fun storeMessage(message: ChatMessage): ChatMessage? {
		val saveToDB = storage.storeMessages(listOf(message))
		// Returns the message only when storage's result holds an equal message, and null
		// otherwise.
		return if (saveToDB.contains(message)) message else null
	}

	fun onNewMessageEvent(message: ChatMessage) {
		message.state = ChatMessageState.SYNCED_TO_SERVER
		storeMessage(message)
	}

	//region private
	private fun markSyncedAndStore(messages: Collection<ChatMessage>?): Collection<ChatMessage> {
		if (messages.isNullOrEmpty()) {
			return emptyList()
		}
		messages.forEach {
			it.state = ChatMessageState.SYNCED_TO_SERVER
		}
		// Returns storage's result, not the input.
		return storage.storeMessages(messages)
	}

	private fun reSyncMessagesWithServer(): Collection<ChatMessage> {
		val unSentMessages = storage.unSentMessages
		if (unSentMessages.isEmpty()) {
			return emptyList()
		}
		val sentMessages = sendAndGroupByConversation(unSentMessages.sortedBy { it.clientTimestamp })
		return sentMessages.values.flatten()
	}

	private fun sendAndGroupByConversation(messagesToUpload: Collection<ChatMessage>): Map<Long, Collection<ChatMessage>> {
		// The batch is stored as SENDING before the network call, so the stored state shows an
		// upload in progress.
		messagesToUpload.forEach { it.state = ChatMessageState.SENDING }
		storage.storeMessages(messagesToUpload)
		val uploaded = api.sendMessages(messagesToUpload)
		val updatedMessage = ChatMessagesSynchronizer.updateMessageSyncToServerState(messagesToUpload, uploaded)
		this.storage.storeMessages(updatedMessage)
		// A null or partial server reply replaces the per-conversation grouping with a fetch of
		// every conversation that still has unsent messages.
		if (uploaded.isNullOrEmpty() || uploaded.size < messagesToUpload.size) {
			return getAndWarmUnSyncedChats()
		}

		val newMap = HashMap<Long, MutableCollection<ChatMessage>>()
		uploaded.forEach {
			val list = newMap[it.conversationId] ?: arrayListOf()
			list += it
			newMap[it.conversationId] = list
		}
		return newMap
	}

	// Refetches each conversation from one hour before its earliest unsent message.
	private fun getAndWarmUnSyncedChats(): Map<Long, Collection<ChatMessage>> {
		val unSentMessages = storage.unSentMessages
		val conversationsToSync = HashMap<Long, Date>()
		for (msg in unSentMessages) {
			val conversationId = msg.conversationId
			val lastRelevantMsgDate = conversationsToSync[conversationId]
			val msgClientTimestamp = msg.clientTimestamp
			// Keeps the earliest timestamp per conversation; unsent messages at 10:05 and then
			// 09:50 leave 09:50, so the fetch starts at 08:50.
			conversationsToSync[conversationId] = if (lastRelevantMsgDate != null && !lastRelevantMsgDate.after(msgClientTimestamp)) lastRelevantMsgDate else msgClientTimestamp
		}

		val conversationsSyncResult = HashMap<Long, Collection<ChatMessage>>(conversationsToSync.size)
		val cal = GregorianCalendar.getInstance()
		for ((id, lastSyncDate) in conversationsToSync) {
			cal.time = lastSyncDate
			cal.add(Calendar.HOUR_OF_DAY, -1)
			val lastDayTimeAgo = cal.time
			val fetchMessagesAfter = api.fetchMessagesAfter(id, lastDayTimeAgo)
			// A null reply skips that conversation, so it does not appear in the map.
			if (fetchMessagesAfter == null) {
				BringgLog.error(TAG, "got null response when trying to sync conversation response")
				continue
			}

			Log.i(TAG, "synced conversation [$id] got ${fetchMessagesAfter.size} messages")
			fetchMessagesAfter.forEach { it.state = ChatMessageState.SYNCED_TO_SERVER }
			val storeMessages = storage.storeMessages(fetchMessagesAfter)
			conversationsSyncResult[id] = storeMessages
		}
		return conversationsSyncResult
	}

	companion object {
		private const val TAG = "ChatMessagesProvider"
	}
	//endregion
}
