package evlaria.chat.enums;

import java.util.Locale;

/** What a chat conversation is about; stored by name, sent in JSON as the lowercase name. */
public enum ConversationType {
    UNKNOWN,
    TASK;

    /** Case-insensitive ("task" from the server, "TASK" from the database); otherwise UNKNOWN. */
    public static ConversationType getByName(String name) {
        if (name == null) return UNKNOWN;
        try {
            return valueOf(name.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
