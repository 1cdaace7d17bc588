/*
 * Drives periodic chat conversation polling on a Looper: each poll is a message with what 10 sent
 * one minute ahead, and handling it fetches new conversations and queues the next poll. The
 * isPolling flag and the handler's queue together hold the polling state; scheduleDelayedPoll
 * starts the cycle, handleMessage keeps it going and stopPolling ends it. Each of these paths
 * checks the user state first, and polling stops once the user is not authenticated or not on
 * shift.
 */
package app.chat.conversation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import evlaria.chat.managers.ChatConversationDataProvider;
import evlaria.content.polling.PollingUserStateProvider;
import evlaria.logging.BringgLog;

import java.util.concurrent.TimeUnit;

public class ChatPollingHandler extends Handler {
    @NonNull
    public final ChatConversationDataProvider conversationProvider;
    public boolean isPolling;
    @NonNull
    public final PollingUserStateProvider userStateProvider;

    public ChatPollingHandler(@NonNull ChatConversationDataProvider chatConversationDataProvider, @NonNull PollingUserStateProvider pollingUserStateProvider, @NonNull Looper looper) {
        super(looper);
        this.conversationProvider = chatConversationDataProvider;
        this.userStateProvider = pollingUserStateProvider;
    }

    @Override
    public void handleMessage(@NonNull Message message) {
        super.handleMessage(message);
        // User state is checked before acting, so a poll queued while on shift is dropped if the
        // user has since gone off shift.
        if (shouldStopPolling()) {
            stopPolling();
        } else if (this.isPolling && message.what == 10) {
            this.conversationProvider.fetchNewConversationsFromServer();
            // The hasMessages check keeps a poll queued during the fetch from being doubled by a
            // second one.
            if (this.isPolling && !hasMessages(10) && !shouldStopPolling()) {
                scheduleDelayedPoll();
            }
        }
    }

    public void scheduleDelayedPoll() {
        if (shouldStopPolling()) {
            stopPolling();
        } else if (!this.isPolling || !hasMessages(10)) {
            this.isPolling = true;
            BringgLog.info("ChatPollingRequestHandler", "sending delayed chat conversation polling request");
            sendMessageDelayed(obtainMessage(10), TimeUnit.MINUTES.toMillis(1));
        }
    }

    public void stopPolling() {
        // A still-pending poll gets one last fetch now rather than being dropped silently.
        if (this.isPolling && hasMessages(10)) {
            this.conversationProvider.fetchNewConversationsFromServer();
        }
        BringgLog.info("ChatPollingRequestHandler", "stopping chat conversation polling");
        this.isPolling = false;
        // A null token removes every callback and message of this handler, including any pending
        // poll.
        removeCallbacksAndMessages(null);
    }

    public final boolean shouldStopPolling() {
        return !this.userStateProvider.isAuthenticated() || !this.userStateProvider.isOnShift();
    }
}
