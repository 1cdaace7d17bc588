package evlaria.chat.result_receivers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.chat.models.ChatConversation;

/**
 * A conversation asked for (a task's), or why it could not be had.
 */
public class ConversationResult {
    public enum Error {
        SERVER_ERROR
    }

    @Nullable
    public final ChatConversation conversation;
    @Nullable
    public final Error error;

    public ConversationResult(@NonNull ChatConversation conversation) {
        this.conversation = conversation;
        this.error = null;
    }

    public ConversationResult(@NonNull Error error) {
        this.conversation = null;
        this.error = error;
    }
}
