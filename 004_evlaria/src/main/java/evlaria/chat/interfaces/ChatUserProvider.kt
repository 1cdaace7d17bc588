/*
 * Exposes the local user's id and ChatUser object.
 */
package evlaria.chat.interfaces

import evlaria.chat.models.ChatUser

interface ChatUserProvider {
    val userId: Long
    val localUser: ChatUser
}
