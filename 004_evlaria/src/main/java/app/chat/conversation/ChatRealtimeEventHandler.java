/*
 * Turns realtime chat events into calls on the conversation data provider. onEvent accepts only a
 * non-null payload whose event name is in SUPPORTED_EVENTS, parses it into a conversation, a
 * conversation id or a message, and hands that to the provider. It returns true for each supported
 * event it handles, even when the payload yields nothing, and false otherwise.
 */
package app.chat.conversation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import evlaria.chat.managers.ChatConversationDataProvider;
import evlaria.chat.models.ChatConversation;
import evlaria.chat.models.ChatMessage;
import evlaria.connection.realtime.api.RealTimeEventListener;
import evlaria.gson.util.GsonUtil;
import evlaria.logging.BringgLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class ChatRealtimeEventHandler implements RealTimeEventListener {
    /**
     * Unmodifiable, so the accepted event names cannot change at runtime; onEvent checks this set
     * before the switch.
     */
    public static final Set<String> SUPPORTED_EVENTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[]{"conversation message created", "conversation created", "conversation update", "conversation removed"})));
    @NonNull
    public final Gson gson;
    @NonNull
    public final ChatConversationDataProvider provider;

    public ChatRealtimeEventHandler(@NonNull Gson gson, @NonNull ChatConversationDataProvider chatConversationDataProvider) {
        this.gson = gson;
        this.provider = chatConversationDataProvider;
    }

    @Override
    public boolean onEvent(@NonNull String event, @Nullable JSONObject data) {
        // A null payload or an unknown event name returns false without touching the provider.
        if (data != null && SUPPORTED_EVENTS.contains(event)) {
            switch (event) {
                case "conversation created":
                case "conversation update": {
                    // the conversation may be wrapped in a "conversation" object or sent as the payload itself
                    JSONObject conversationJson = data.optJSONObject("conversation");
                    if (conversationJson == null) {
                        conversationJson = data;
                    }
                    ChatConversation chatConversation;
                    // A parse failure is logged as non-fatal and the conversation skipped, yet the
                    // event still returns true as handled.
                    try {
                        chatConversation = GsonUtil.INSTANCE.fromJson(conversationJson, ChatConversation.class);
                    } catch (Exception e) {
                        BringgLog.nonFatal("ChatRealtimeEventHandler", "failed parsing conversation json = [$args]", e);
                        chatConversation = null;
                    }
                    if (chatConversation != null) {
                        this.provider.onConversationEvent(chatConversation);
                    }
                    return true;
                }
                case "conversation removed": {
                    // A missing or non-numeric conversation_id gives the fallback -1, and only ids
                    // of 0 or more reach the provider; a payload without the field returns true
                    // and removes nothing.
                    long conversationId = data.optLong("conversation_id", -1);
                    if (conversationId > -1) {
                        this.provider.onRemoveConversationEvent(conversationId);
                    }
                    return true;
                }
                case "conversation message created":
                    // The whole payload is parsed as the message with the injected Gson and no
                    // catch, so a parse exception leaves this method.
                    this.provider.onMessageEvent(this.gson.fromJson(data.toString(), ChatMessage.class));
                    return true;
                // Not reached for supported events, since each name in SUPPORTED_EVENTS has its
                // own case.
                default:
                    return false;
            }
        }
        return false;
    }
}
