/*
 * Sets the result state of a batch after an upload by matching the server's reply to the sent
 * messages by id.
 */
package evlaria.chat.managers.messages

import evlaria.chat.enums.ChatMessageState
import evlaria.chat.models.ChatMessage
import evlaria.logging.BringgLog

import java.util.HashMap

internal object ChatMessagesSynchronizer {

	fun updateMessageSyncToServerState(messagesToUpload: Collection<ChatMessage>, successfullyUploaded: Collection<ChatMessage>?): Collection<ChatMessage> {
		if (successfullyUploaded == null) {
			val notSynctedMessages = messagesToUpload
			BringgLog.error(ChatMessagesSynchronizer::class.java.simpleName, "FailedSending: $notSynctedMessages")
			notSynctedMessages.setStateFailedSending()
			return notSynctedMessages
		}

		val notSynctedMessages = HashMap<String, ChatMessage>(messagesToUpload.size)
		for (message in messagesToUpload) {
			val id = message.id
			notSynctedMessages[id] = message
		}

		// With A, B and C sent and only B returned, B becomes SYNCED_TO_SERVER and A and C become
		// FAILED_SENDING; the server's copy of B, not the sent one, is returned.
		for (uploadedMsg in successfullyUploaded) {
			uploadedMsg.state = ChatMessageState.SYNCED_TO_SERVER
			notSynctedMessages.remove(uploadedMsg.id)
		}

		val messages = notSynctedMessages.values
		messages.setStateFailedSending()
		return messages + successfullyUploaded
	}


}
