/*
 * Asks the server API to create the dispatcher conversation for a team and stores the result in
 * the provider. Unlike the task variant, a null result is only logged, with no result posted to
 * any observer.
 */
package app.chat.conversation;

import evlaria.chat.managers.ChatConversationDataProvider;
import evlaria.chat.models.ChatConversation;
import evlaria.logging.BringgLog;

public final class TeamConversationFetchRunnable implements Runnable {
    public final ChatConversationDataProvider provider;
    public final long teamId;

    public TeamConversationFetchRunnable(ChatConversationDataProvider chatConversationDataProvider, long teamId) {
        this.provider = chatConversationDataProvider;
        this.teamId = teamId;
    }

    @Override
    public final void run() {
        BringgLog.info(this.provider.tag, "fetching team conversation for teamId=" + this.teamId);
        // A null return is the only failure this runnable checks for.
        ChatConversation conversation = this.provider.api.createDispatcherConversation(this.teamId);
        if (conversation == null) {
            BringgLog.error(this.provider.tag, "error creating team conversation for teamId=" + this.teamId);
            return;
        }
        BringgLog.info(this.provider.tag, "created team [" + this.teamId + "] conversation=" + conversation);
        this.provider.storeConversation(conversation);
    }
}
