/*
 * Declares task note calls: fetching one note as JSON by task and note id, adding a text note for
 * an action, and uploading an image of a given type with progress and response callbacks.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import evlaria.actions.ActionData;
import evlaria.connection.http.callbacks.ProgressListener;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.models.enums.ImageType;
import org.json.JSONObject;

/**
 * Notes and images of a task.
 */
public interface NoteApi {
    JSONObject getNote(long taskId, long noteId);

    void addNote(@NonNull ActionData actionsData, String note);

    void addImage(@NonNull ActionData actionsData, @Nullable String fieldName, @NonNull byte[] image, @NonNull ImageType type, ProgressListener listener, ResponseCallback callback);
}
