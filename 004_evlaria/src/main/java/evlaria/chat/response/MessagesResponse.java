/*
 * Typed response for message lookups: either the collection of messages or an error, tied to the
 * request id, with both constructors passing straight to the base class.
 */
package evlaria.chat.response;

import androidx.annotation.NonNull;

import evlaria.chat.enums.error.DataAccessRequestError;
import evlaria.chat.models.ChatMessage;

import java.util.Collection;
import java.util.UUID;

public class MessagesResponse extends DataAccessResponse<ChatMessage> {
    public MessagesResponse(@NonNull UUID requestId,
                            @NonNull Collection<ChatMessage> messages) {
        super(requestId, messages);
    }

    public MessagesResponse(@NonNull UUID requestId, @NonNull DataAccessRequestError error) {
        super(requestId, error);
    }
}
