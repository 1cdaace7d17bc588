package evlaria.chat.enums;

import java.util.Locale;

/** What a chat message carries; the id is stored in the database, the lowercase name sent in JSON. */
public enum ChatMessagePayloadType {
    UNKNOWN(0),
    TEXT(1),
    IMAGE(2);

    private final int id;

    ChatMessagePayloadType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static ChatMessagePayloadType getById(int id) {
        for (ChatMessagePayloadType type : values()) {
            if (type.id == id) return type;
        }
        return UNKNOWN;
    }

    /** Case-insensitive; null or an unknown name gives UNKNOWN. */
    public static ChatMessagePayloadType getByName(String name) {
        if (name == null) return UNKNOWN;
        try {
            return valueOf(name.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
