package evlaria.models.enums;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The kind of a task note. The database keeps the ordinal, the server the type name.
 */
public enum NoteType {
    TEXT("Note"),
    PHOTO("TaskPicture"),
    SIGNATURE("Signature"),
    FORM("Form");

    private final String typeName;

    NoteType(String typeName) {
        this.typeName = typeName;
    }

    @NonNull
    public String getTypeName() {
        return typeName;
    }

    @Nullable
    public static NoteType getByName(@Nullable String name) {
        for (NoteType type : values()) {
            if (type.typeName.equalsIgnoreCase(name)) return type;
        }
        return null;
    }
}
