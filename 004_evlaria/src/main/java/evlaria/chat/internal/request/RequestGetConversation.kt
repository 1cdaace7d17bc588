/*
 * Asks for one conversation by id; data class equality also compares requestId.
 */
package evlaria.chat.internal.request

import evlaria.util.annotations.Mockable
import java.util.UUID

@Mockable
internal data class RequestGetConversation(val conversationId: Long, override val requestId: UUID) : IdentifiedRequest
