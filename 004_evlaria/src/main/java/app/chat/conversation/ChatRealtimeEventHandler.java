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

/**
 * Routes realtime chat events to the conversation provider; returns true only for events it
 * handled.
 */
public class ChatRealtimeEventHandler implements RealTimeEventListener {
    public static final Set<String> SUPPORTED_EVENTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[]{"conversation message created", "conversation created", "conversation update", "conversation removed"})));
    @NonNull
    public final Gson gson;
    @NonNull
    public final ChatConversationDataProvider provider;

    public ChatRealtimeEventHandler(@NonNull Gson gson2, @NonNull ChatConversationDataProvider chatConversationDataProvider) {
        this.gson = gson2;
        this.provider = chatConversationDataProvider;
    }

    @Override
    public boolean onEvent(@NonNull String str, @Nullable JSONObject jSONObject) {
        // Events with no payload are ignored, even if their name is supported.
        if (jSONObject != null && SUPPORTED_EVENTS.contains(str)) {
            switch (str) {
                case "conversation created":
                case "conversation update": {
                    // the conversation may be wrapped in a "conversation" object or sent as the payload itself
                    JSONObject conversationJson = jSONObject.optJSONObject("conversation");
                    if (conversationJson == null) {
                        conversationJson = jSONObject;
                    }
                    ChatConversation chatConversation;
                    try {
                        // Parse failures are logged and the event is still reported as handled, so
                        // a bad payload is dropped.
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
                    // A missing id reads as -1 and is skipped, so only ids of 0 or more reach the
                    // provider.
                    long optLong = jSONObject.optLong("conversation_id", -1);
                    if (optLong > -1) {
                        this.provider.onRemoveConversationEvent(optLong);
                    }
                    return true;
                }
                case "conversation message created":
                    // Unlike conversation parsing, a parse exception here is not caught and
                    // propagates to the caller.
                    this.provider.onMessageEvent((ChatMessage) this.gson.fromJson(jSONObject.toString(), ChatMessage.class));
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }
}
