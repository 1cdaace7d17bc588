/*
 * Holds one admin announcement and maps it to and from a Messages table row. Null author and
 * message text become empty strings, so the getters never return null. readAt is the only mutable
 * field: 0 means unread, and markAsRead sets the read time. serializeToDB writes the same five
 * columns that the Cursor constructor reads, so a stored message reads back with its read time.
 */
package evlaria.content.announcements;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An announcement the merchant's admin sent the drivers.
 */
public class AdminMessage {
    private final long id;
    @NonNull
    private final String author;
    @NonNull
    private final String message;
    private final long createdAt;
    /**
     * Left at 0 by the first constructor, so a message built from an event starts unread.
     */
    private long readAt;

    public AdminMessage(long id, @Nullable String author, @Nullable String message, long createdAt) {
        this.id = id;
        this.author = author == null ? "" : author;
        this.message = message == null ? "" : message;
        this.createdAt = createdAt;
    }

    /** A row of the Messages table. */
    public AdminMessage(@NonNull Cursor cursor) {
        this(cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("author")),
                cursor.getString(cursor.getColumnIndexOrThrow("message")),
                cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));
        this.readAt = cursor.getLong(cursor.getColumnIndexOrThrow("read_at"));
    }

    public long getId() {
        return id;
    }

    @NonNull
    public String getAuthor() {
        return author;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getReadAt() {
        return readAt;
    }

    public boolean isRead() {
        // A message marked read with time 0 would still count as unread.
        return readAt != 0;
    }

    public void markAsRead(long time) {
        readAt = time;
    }

    @NonNull
    public ContentValues serializeToDB() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("message", message);
        values.put("created_at", createdAt);
        values.put("author", author);
        values.put("read_at", readAt);
        return values;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the message text and read time.
        return "AdminMessage{id=" + id + ", author='" + author + "', createdAt=" + createdAt + '}';
    }
}
