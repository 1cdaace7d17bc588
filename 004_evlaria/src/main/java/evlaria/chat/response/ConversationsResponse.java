/*
 * Typed response for conversation lookups. It carries either a collection of conversations or an
 * error for the request it answers, and both constructors pass straight to the base class.
 */
package evlaria.chat.response;

import androidx.annotation.NonNull;

import evlaria.chat.enums.error.DataAccessRequestError;
import evlaria.chat.models.ChatConversation;

import java.util.Collection;
import java.util.UUID;

public class ConversationsResponse extends DataAccessResponse<ChatConversation> {
    public ConversationsResponse(@NonNull UUID requestId,
                                 @NonNull Collection<ChatConversation> conversations) {
        super(requestId, conversations);
    }

    public ConversationsResponse(@NonNull UUID requestId,
                                 @NonNull DataAccessRequestError error) {
        super(requestId, error);
    }
}
