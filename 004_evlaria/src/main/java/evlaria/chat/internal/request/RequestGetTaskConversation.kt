/*
 * Asks for the conversation linked to a task id, tagged with a request UUID.
 */
package evlaria.chat.internal.request

import evlaria.util.annotations.Mockable
import java.util.UUID

@Mockable
internal data class RequestGetTaskConversation(val taskId: Long, override val requestId: UUID) : IdentifiedRequest
