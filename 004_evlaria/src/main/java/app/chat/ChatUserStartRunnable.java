/*
 * Logs the start of chat for a user, subscribes the provider's team-id observer to team-id
 * updates, then posts the provider's current chat to its live data.
 */
package app.chat;

import evlaria.chat.ChatProvider;
import evlaria.logging.BringgLog;

public final class ChatUserStartRunnable implements Runnable {
    public final ChatProvider provider;
    public final long userId;

    public ChatUserStartRunnable(ChatProvider chatProvider, long userId) {
        this.provider = chatProvider;
        this.userId = userId;
    }

    @Override
    public final void run() {
        BringgLog.info(this.provider.tag, "started chat for userId=" + this.userId);
        // observeForever has no lifecycle owner, so the observer stays registered until it is
        // explicitly removed.
        this.provider.configChangeNotifier.teamIdsUpdateLiveData().observeForever(this.provider.teamIdsObserver);
        // postValue hands the value to the main thread, so this runnable may run on a background
        // thread.
        this.provider.mutableChatData.postValue(this.provider.chat);
    }
}
