package evlaria.models.enums;

import androidx.annotation.NonNull;

/**
 * An image the driver adds: a photo or a signature, each stored as its kind of note.
 */
public enum ImageType {
    PHOTO(NoteType.PHOTO, "/images", "image"),
    SIGNATURE(NoteType.SIGNATURE, "/signatures", "signature");

    private final NoteType noteType;
    private final String pathPostfix;
    private final String paramName;

    ImageType(NoteType noteType, String pathPostfix, String paramName) {
        this.noteType = noteType;
        this.pathPostfix = pathPostfix;
        this.paramName = paramName;
    }

    /** The end of the upload path, after the task. */
    @NonNull
    public String getPathPostfix() {
        return pathPostfix;
    }

    /** The multipart field the image goes in. */
    @NonNull
    public String getParamName() {
        return paramName;
    }

    @NonNull
    public NoteType getNoteType() {
        return noteType;
    }
}
