/*
 * Response that groups messages by conversation. It exposes the conversations as the inherited
 * result and the full grouping in a separate map.
 */
package evlaria.chat.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.chat.enums.error.DataAccessRequestError;
import evlaria.chat.models.ChatConversation;
import evlaria.chat.models.ChatMessage;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public class UnReadMessageResponse extends DataAccessResponse<ChatConversation> {
    public final Map<ChatConversation, Collection<ChatMessage>> conversationsMap;

    public UnReadMessageResponse(@NonNull UUID requestId,
                                 @NonNull Map<ChatConversation, Collection<ChatMessage>> conversationsMap) {
        // The base result is the map's key set, so it holds exactly the conversations that are
        // keys in the map rather than a separate list.
        super(requestId, conversationsMap.keySet());
        this.conversationsMap = conversationsMap;
    }

    public UnReadMessageResponse(@NonNull UUID requestId, @NonNull DataAccessRequestError error) {
        super(requestId, error);
        // On error both this map and the inherited result are null, so callers must check error
        // first.
        this.conversationsMap = null;
    }

    @Nullable
    public Map<ChatConversation, Collection<ChatMessage>> getConversationsMap() {
        return conversationsMap;
    }
}
