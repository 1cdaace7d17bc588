package app.chat.conversation;

import evlaria.chat.managers.ChatConversationDataProvider;
import evlaria.chat.models.ChatConversation;
import evlaria.logging.BringgLog;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Refreshes the first conversation page and stores it only when it holds something not already in
 * the given collection.
 */
public final class ConversationPageRefreshRunnable implements Runnable {
    public final ChatConversationDataProvider provider;
    public final Collection conversations;

    public ConversationPageRefreshRunnable(ChatConversationDataProvider chatConversationDataProvider, Collection collection) {
        this.provider = chatConversationDataProvider;
        this.conversations = collection;
    }

    @Override
    public final void run() {
        Collection fetchConversations = this.provider.api.fetchConversations(1);
        if (fetchConversations != null) {
            Collection arrayList = new ArrayList();
            for (Object next : fetchConversations) {
                // Relies on ChatConversation equality; a changed conversation that no longer
                // equals its old copy counts as new.
                if (!this.conversations.contains((ChatConversation) next)) {
                    arrayList.add(next);
                }
            }
            if (arrayList.isEmpty()) {
                BringgLog.Companion.info(this.provider.tag, "fetched conversations are same as existing, ignoring result");
                return;
            }
            BringgLog.Companion.info(this.provider.tag, "chat first conversation page changed");
            // Every fetched item is written, not just the new ones, so existing entries are
            // replaced by fresh copies.
            for (ChatConversation chatConversation : (Collection<ChatConversation>) fetchConversations) {
                this.provider.conversationsById.put(chatConversation.getId(), chatConversation);
            }
            Collection values = this.provider.conversationsById.values();
            // Page 0 size becomes the whole cached map size, e.g. 20 cached plus 3 new gives 23.
            this.provider.pageSizes.put(0, values.size());
            this.provider.storeConversations(values, null);
        }
    }
}
