/*
 * Asks for one page of conversations; data class equality includes the requestId.
 */
package evlaria.chat.internal.request

import evlaria.util.annotations.Mockable
import java.util.UUID

@Mockable
internal data class RequestGetConversations(val page: Int, override val requestId: UUID) : IdentifiedRequest
