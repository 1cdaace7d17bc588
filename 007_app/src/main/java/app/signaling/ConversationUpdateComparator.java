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
    public final int compare(Object obj, Object obj2) {
        return Long.compare(((Conversation) obj2).getUpdateAt(), ((Conversation) obj).getUpdateAt());
    }
}
