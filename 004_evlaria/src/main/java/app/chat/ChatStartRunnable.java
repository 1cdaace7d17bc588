/*
 * When run, clears the provider's chat using the provider's own context and does nothing else.
 */
package app.chat;

import evlaria.chat.ChatProvider;

public final class ChatStartRunnable implements Runnable {
    public final ChatProvider provider;

    public ChatStartRunnable(ChatProvider chatProvider) {
        this.provider = chatProvider;
    }

    @Override
    public final void run() {
        this.provider.clearChat(this.provider.context);
    }
}
