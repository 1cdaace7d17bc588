/*
 * Holds a message's payload fields and moves them between Gson JSON, database rows and
 * ContentValues. The three serialized fields travel in JSON, while the local image uri is
 * transient, so Gson skips it and it lives only in the database's image_uri column.
 */
package evlaria.chat.models;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * What a chat message carries: a text and/or an image (its server urls, and while it is only on
 * the device, its local uri).
 */
public class ChatMessagePayload {

    @SerializedName("text")
    @Nullable
    private final String text;

    @SerializedName("image_url")
    @Nullable
    private final String imageURL;

    @SerializedName("thumbnail_url")
    @Nullable
    private final String thumbnailURL;

    /**
     * Being transient, this is never written to or read from JSON; a payload parsed from the
     * server always has it null.
     */
    @Nullable
    private final transient String imageUri;

    public ChatMessagePayload(@Nullable final String text, @Nullable final String imageURL,
                              @Nullable final String thumbnailURL, @Nullable final String imageUri) {
        this.text = text;
        this.imageURL = imageURL;
        this.thumbnailURL = thumbnailURL;
        this.imageUri = imageUri;
    }

    /**
     * The cursor must carry the text, image_url, thumbnail_url and image_uri columns, as rows read
     * with the Message projection do.
     */
    public ChatMessagePayload(@NonNull final Cursor cursor) {
        this(cursor.getString(cursor.getColumnIndex("text")),
             cursor.getString(cursor.getColumnIndex("image_url")),
             cursor.getString(cursor.getColumnIndex("thumbnail_url")),
             cursor.getString(cursor.getColumnIndex("image_uri")));
    }

    @Nullable
    public String getText() {
        return text;
    }

    @Nullable
    public String getImageURL() {
        return imageURL;
    }

    @Nullable
    public String getThumbnailURL() {
        return thumbnailURL;
    }

    @Nullable
    public String getImageUri() {
        return imageUri;
    }

    /**
     * True for an uploaded image (server url) or one still only on the device (local uri); a
     * thumbnail url alone does not count.
     */
    public boolean hasImage() {
        return imageURL != null || imageUri != null;
    }

    public void fillContentValues(@NonNull final ContentValues values) {
        values.put("text", text);
        values.put("image_url", imageURL);
        values.put("thumbnail_url", thumbnailURL);
        values.put("image_uri", imageUri);
    }

    @NonNull
    @Override
    public String toString() {
        return "ChatMessagePayload{text='" + text + "', imageURL='" + imageURL + "'}";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatMessagePayload)) return false;
        final ChatMessagePayload that = (ChatMessagePayload) o;
        // The local uri is left out, so payloads differing only in it compare equal; instanceof
        // lets a LocalChatMessagePayload equal a base payload with the same fields.
        return Objects.equals(text, that.text) && Objects.equals(imageURL, that.imageURL)
               && Objects.equals(thumbnailURL, that.thumbnailURL);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, imageURL, thumbnailURL);
    }
}
