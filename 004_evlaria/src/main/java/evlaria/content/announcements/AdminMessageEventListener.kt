package evlaria.content.announcements

/**
 * Told of a message the dispatcher sent to the driver.
 */
fun interface AdminMessageEventListener {
    fun onNewMessage(messageId: Long, author: String, message: String, time: Long)
}
