package app.signaling;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

/**
 * Orders conversations by their last update, newest first.
 */
public final class ConversationUpdateComparator implements Comparator {
    /**
     * Arguments are swapped so larger update times sort first; casts fail if a non-Conversation is
     * compared.
     */
    @Override
    public final int compare(Object first, Object second) {
        return Long.compare(((Conversation) second).getUpdateAt(), ((Conversation) first).getUpdateAt());
    }
}
