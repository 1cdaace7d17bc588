/*
 * Models a chat user parsed by Gson from the chat api and stored as a database row, with a fetch
 * time that decides when it must be fetched again. The fetch time is transient, so users from JSON
 * start with none and count as stale until setLastUpdated gives them one.
 */
package evlaria.chat.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A chat participant as the chat api sends it, kept in the local database with the time it was
 * fetched; after a day it counts as stale and is fetched again.
 */
public class ChatUser {
    private static final long UP_TO_DATE_MILLIS = TimeUnit.DAYS.toMillis(1);

    @SerializedName("id")
    private final long id;

    @SerializedName("name")
    @Nullable
    private final String name;

    @SerializedName("image_url")
    @Nullable
    private final String imageURL;

    @Nullable
    private transient Date lastUpdated;

    /**
     * Note the parameter order: lastUpdated comes before imageURL here, unlike the field order.
     */
    public ChatUser(final long id, @Nullable final String name, @Nullable final Date lastUpdated,
                    @Nullable final String imageURL) {
        this.id = id;
        this.name = name;
        this.lastUpdated = lastUpdated;
        this.imageURL = imageURL;
    }

    public ChatUser(@NonNull final Cursor cursor) {
        this(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)),
             cursor.getString(cursor.getColumnIndex("name")),
             new Date(cursor.getLong(cursor.getColumnIndex("last_updated_ts"))),
             cursor.getString(cursor.getColumnIndex("image_url")));
    }

    public long getId() {
        return id;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getImageURL() {
        return imageURL;
    }

    public void setLastUpdated(@NonNull final Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /** Fetched within the last day. */
    public boolean isUpToDate() {
        // Example: fetched at 1,000,000 ms, the user stays up to date until 87,400,000 ms, one day
        // of 86,400,000 ms later.
        return lastUpdated != null && System.currentTimeMillis() - lastUpdated.getTime() < UP_TO_DATE_MILLIS;
    }

    public void fillContentValues(@NonNull final ContentValues values) {
        values.put(BaseColumns._ID, id);
        values.put("name", name);
        values.put("image_url", imageURL);
        // A missing fetch time is stored as 0, which the cursor constructor reads back as the 1970
        // epoch, so such a user is stale once loaded.
        values.put("last_updated_ts", lastUpdated == null ? 0L : lastUpdated.getTime());
    }

    @NonNull
    @Override
    public String toString() {
        return "ChatUser{id=" + id + ", name='" + name + "'}";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ChatUser that = (ChatUser) o;
        // Equality ignores the fetch time, and getClass keeps subclasses from ever equaling a
        // ChatUser; hashing by id alone stays consistent because equal users share an id.
        return id == that.id && (name == null ? that.name == null : name.equals(that.name))
               && (imageURL == null ? that.imageURL == null : imageURL.equals(that.imageURL));
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
