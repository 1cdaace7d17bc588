package evlaria.models.enums;

import androidx.annotation.NonNull;

/**
 * An image the driver adds: a photo or a signature, each stored as its kind of note.
 */
public enum ImageType {
    PHOTO(NoteType.PHOTO),
    SIGNATURE(NoteType.SIGNATURE);

    private final NoteType noteType;

    ImageType(NoteType noteType) {
        this.noteType = noteType;
    }

    @NonNull
    public NoteType getNoteType() {
        return noteType;
    }
}
