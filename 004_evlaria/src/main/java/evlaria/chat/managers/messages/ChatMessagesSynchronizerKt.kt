/*
 * Extensions that set every message in a collection, in place, to FAILED_SENDING or
 * SYNCED_TO_SERVER.
 */
@file:JvmName("ChatMessagesSynchronizerKt")

package evlaria.chat.managers.messages

import evlaria.chat.enums.ChatMessageState
import evlaria.chat.models.ChatMessage

fun Collection<ChatMessage>.setStateFailedSending() {
	for (cm in this) {
		cm.state = ChatMessageState.FAILED_SENDING
	}
}

fun Collection<ChatMessage>.setStateSyncedToServer() {
	for (cm in this) {
		cm.state = ChatMessageState.SYNCED_TO_SERVER
	}
}
