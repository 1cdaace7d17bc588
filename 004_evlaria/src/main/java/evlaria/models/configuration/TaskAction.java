package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What a task action asks the driver to do; the configuration names it by its value.
 */
public enum TaskAction {
    TAKE_NOTE("take_note"),
    TAKE_PICTURE("take_picture"),
    TAKE_SIGNATURE("take_signature"),
    TAKE_SCAN("take_scan"),
    FORM("form"),
    ASK_QUESTION("ask_question"),
    TAKE_TIP("take_tip"),
    REJECT_INVENTORY("reject_inventory"),
    COMMENT_ADDRESS("comment_address"),
    UNKNOWN("unknown");

    @NonNull
    public final String value;

    TaskAction(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    /** The id of an action the configuration gave none: negative, one per kind of action. */
    public long staticId() {
        return -(ordinal() + 1L);
    }

    /** The action of a configuration value; UNKNOWN for a value not known here. */
    @NonNull
    public static TaskAction getByName(@Nullable String value) {
        for (TaskAction action : values()) {
            if (action.value.equalsIgnoreCase(value)) return action;
        }
        return UNKNOWN;
    }
}
