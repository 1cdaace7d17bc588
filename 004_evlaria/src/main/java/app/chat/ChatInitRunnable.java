/*
 * Clears the provider's chat for its own context, then asks the provider to initialize chat from
 * the given configuration, in that order, each time it runs.
 */
package app.chat;

import evlaria.chat.ChatProvider;
import evlaria.models.configuration.Configuration;

public final class ChatInitRunnable implements Runnable {
    public final ChatProvider provider;
    public final Configuration configuration;

    public ChatInitRunnable(ChatProvider chatProvider, Configuration configuration) {
        this.provider = chatProvider;
        this.configuration = configuration;
    }

    @Override
    public final void run() {
        // Clearing first means initialization starts from an emptied chat.
        this.provider.clearChat(this.provider.context);
        this.provider.initializeChatIfNeeded(this.configuration);
    }
}
