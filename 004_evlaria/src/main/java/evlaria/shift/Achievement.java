/*
 * Holds one achievement from the server as an immutable id, title and value, built directly or
 * from a JSON object by fromJson; toString prints all three for logs.
 */
package evlaria.shift;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * A goal the driver reached, as the server lists them.
 */
public class Achievement {
    private final long id;
    @NonNull
    private final String title;
    private final int value;

    public Achievement(long id, @NonNull String title, int value) {
        this.id = id;
        this.title = title;
        this.value = value;
    }

    @NonNull
    public static Achievement fromJson(@NonNull JSONObject json) {
        // Missing keys fall back to the org.json defaults (id 0, empty title, value 0), so even an
        // empty object yields an Achievement.
        return new Achievement(json.optLong("id"), json.optString("title"), json.optInt("value"));
    }

    public long getId() {
        return id;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    public int getValue() {
        return value;
    }

    @NonNull
    @Override
    public String toString() {
        return "Achievement{id=" + id + ", title=" + title + ", value=" + value + '}';
    }
}
