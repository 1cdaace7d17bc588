/*
 * Asks for a conversation's messages tied to a Date; equality compares all three fields.
 */
package evlaria.chat.internal.request

import evlaria.util.annotations.Mockable
import java.util.Date
import java.util.UUID

@Mockable
internal data class RequestGetMessages(val conversationId: Long, val date: Date, override val requestId: UUID) : IdentifiedRequest
