/*
 * Marks request types that carry a UUID identifying each individual request.
 */
package evlaria.chat.internal.request

import java.util.UUID

internal interface IdentifiedRequest {
    val requestId: UUID
}
