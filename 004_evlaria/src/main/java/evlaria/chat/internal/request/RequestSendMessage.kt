/*
 * Carries a chat message to send along with its request UUID; when no retry argument is given,
 * retry defaults to false.
 */
package evlaria.chat.internal.request

import evlaria.chat.models.ChatMessage
import evlaria.util.annotations.Mockable
import java.util.UUID

@Mockable
internal data class RequestSendMessage(
    val message: ChatMessage,
    override val requestId: UUID,
    val retry: Boolean = false
) : IdentifiedRequest
