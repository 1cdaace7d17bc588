/*
 * Callback for the unread-message query: onResult receives each conversation mapped to its
 * messages, and onError receives the access error.
 */
package evlaria.chat.result_receivers;

import androidx.annotation.NonNull;

import evlaria.chat.enums.error.DataAccessRequestError;
import evlaria.chat.models.ChatConversation;
import evlaria.chat.models.ChatMessage;

import java.util.Collection;
import java.util.Map;

public interface UnReadMessageResultReceiver {
    void onResult(@NonNull Map<ChatConversation, Collection<ChatMessage>> results);

    void onError(@NonNull DataAccessRequestError error);
}
