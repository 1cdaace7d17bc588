/*
 * Refetches the first page of conversations and merges it into the provider only when it holds a
 * conversation not already in the given collection. When something is new, every fetched
 * conversation is put into the provider's id map, the size of the whole map is recorded as the
 * page size under key 0, and all map values are stored.
 */
package app.chat.conversation;

import evlaria.chat.managers.ChatConversationDataProvider;
import evlaria.chat.models.ChatConversation;
import evlaria.logging.BringgLog;

import java.util.ArrayList;
import java.util.Collection;

public final class ConversationPageRefreshRunnable implements Runnable {
    public final ChatConversationDataProvider provider;
    public final Collection conversations;

    public ConversationPageRefreshRunnable(ChatConversationDataProvider chatConversationDataProvider, Collection collection) {
        this.provider = chatConversationDataProvider;
        this.conversations = collection;
    }

    @Override
    public final void run() {
        Collection fetchedConversations = this.provider.api.fetchConversations(1);
        // A null fetch result skips the whole refresh.
        if (fetchedConversations != null) {
            Collection newConversations = new ArrayList();
            for (Object next : fetchedConversations) {
                // contains relies on equality of conversation objects; one unseen conversation is
                // enough to trigger the merge.
                if (!this.conversations.contains(next)) {
                    newConversations.add(next);
                }
            }
            if (newConversations.isEmpty()) {
                BringgLog.info(this.provider.tag, "fetched conversations are same as existing, ignoring result");
                return;
            }
            BringgLog.info(this.provider.tag, "chat first conversation page changed");
            for (ChatConversation chatConversation : (Collection<ChatConversation>) fetchedConversations) {
                // Keyed by id, so a fetched conversation replaces any stored one with the same id.
                this.provider.conversationsById.put(chatConversation.getId(), chatConversation);
            }
            Collection values = this.provider.conversationsById.values();
            // Records the count of all known conversations, not just this page; for example 20
            // stored ids plus 3 new ones give 23.
            this.provider.pageSizes.put(0, values.size());
            this.provider.storeConversations(values, null);
        }
    }
}
