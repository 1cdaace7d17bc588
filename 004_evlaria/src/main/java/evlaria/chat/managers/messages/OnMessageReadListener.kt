package evlaria.chat.managers.messages

import java.util.Date

/**
 * Told when the driver has seen a conversation's messages up to a time.
 */
interface OnMessageReadListener {
    fun onMessageRead(conversationId: Long, timestamp: Date)
}
