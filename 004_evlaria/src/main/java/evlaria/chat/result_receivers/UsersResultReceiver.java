/*
 * Narrows ChatDataResultReceiver to ChatUser results, adding no members.
 */
package evlaria.chat.result_receivers;

import evlaria.chat.models.ChatUser;

public interface UsersResultReceiver extends ChatDataResultReceiver<ChatUser> {
}
