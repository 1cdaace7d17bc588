/*
 * Declares the contract a chat data source offers its callers: separate register and unregister
 * pairs for conversation events and for message events, a load trigger, and an unread-message
 * query that answers through a receiver. It also covers sending a message, logout and team-change
 * notification. It hands out the real-time event listener and connection callback that the source
 * exposes to the real-time layer.
 */
package evlaria.chat.interfaces;

import android.content.Context;

import androidx.annotation.NonNull;

import evlaria.chat.models.ChatMessage;
import evlaria.chat.models.LocalChatMessagePayload;
import evlaria.chat.result_receivers.MessagesResultReceiver;
import evlaria.chat.result_receivers.UnReadMessageResultReceiver;
import evlaria.connection.realtime.api.RealTimeConnectionEventCallback;
import evlaria.connection.realtime.api.RealTimeEventListener;

import java.util.Collection;

public interface ChatDataProvider extends ChatConversationProvider, ChatMessageProvider {

    /**
     * Listener registration comes in pairs, conversation listeners here and message listeners
     * below, so each registration has a matching unregister call.
     */
    void registerListener(@NonNull ChatConversationsEventListener listener);

    void unRegisterListener(@NonNull ChatConversationsEventListener listener);

    void registerMessagesListener(@NonNull ChatMessagesEventListener listener);

    void unRegisterMessagesListener(@NonNull ChatMessagesEventListener listener);

    void load();

    void getConversationsWithUnreadMessages(@NonNull UnReadMessageResultReceiver resultReceiver);

    /**
     * Both returns a non-null ChatMessage and takes a receiver, so the caller gets an object at
     * once and further results through the callback.
     */
    @NonNull
    ChatMessage sendMessage(long conversationId, @NonNull LocalChatMessagePayload message,
                            @NonNull MessagesResultReceiver messageResultListener);

    @NonNull
    RealTimeEventListener getEventListener();

    void logout(@NonNull Context context);

    void onTeamsChanged(@NonNull Collection<Long> teamIds);

    @NonNull
    RealTimeConnectionEventCallback getConnectionEventCallback();
}
