/*
 * Implements KeyValueStorage over one private SharedPreferences file. Every write opens an editor
 * and ends with apply, so the call returns at once and the disk write happens in the background.
 * Reads come from the preferences' in-memory values and fall back to a fixed default.
 * getSharedPreferencesManager exposes the same file, so direct edits there and calls here work on
 * one store.
 */
package evlaria.storage.kvs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The key-value storage kept in the SDK's shared preferences.
 */
public class BringgKeyValueStorage implements KeyValueStorage {
    static final String PREFERENCES_NAME = "evlaria_sdk_preferences";

    @NonNull
    private final SharedPreferences preferences;
    @NonNull
    private final Executor mainThread;

    public BringgKeyValueStorage(@NonNull Context context, @NonNull Executor mainThread) {
        // MODE_PRIVATE keeps the file to this app; changing the name would make earlier values
        // unreachable.
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.mainThread = mainThread;
    }

    @NonNull
    public SharedPreferencesWrapper getSharedPreferencesManager() {
        // Each call builds a new wrapper, but every wrapper holds the same preferences object.
        return new SharedPreferencesWrapper(preferences);
    }

    @Override
    public void save(@NonNull String key, @Nullable String value) {
        // SharedPreferences treats a null string as a removal of the key, so a later getString
        // returns the default.
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public void save(@NonNull String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    @Override
    public void save(@NonNull String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    @Override
    public void save(@NonNull String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public void save(@NonNull String key, @NonNull Set<String> value) {
        // The set is copied, so later changes to the caller's set do not reach the editor.
        preferences.edit().putStringSet(key, new HashSet<>(value)).apply();
    }

    @Override
    public void saveMap(@NonNull Map<String, Object> values) {
        SharedPreferences.Editor editor = preferences.edit();
        // All entries share one editor and one apply. Values are matched by exact boxed type:
        // Long, Integer and Boolean keep their type, and null removes the key. Anything else is
        // stored as its toString text, so a Double 2.5 is read back only as the string "2.5".
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
            else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
            else if (v == null) editor.remove(e.getKey());
            else editor.putString(e.getKey(), v.toString());
        }
        editor.apply();
    }

    @NonNull
    @Override
    public String getString(@NonNull String key) {
        return getStringWithDefault(key, "");
    }

    @NonNull
    @Override
    public String getStringWithDefault(@NonNull String key, @NonNull String defaultValue) {
        String value = preferences.getString(key, defaultValue);
        // The null check keeps the non-null contract even when the stored value comes back null.
        return value == null ? defaultValue : value;
    }

    @Override
    public long getLong(@NonNull String key) {
        return preferences.getLong(key, 0L);
    }

    @Override
    public int getInt(@NonNull String key) {
        return getInt(key, 0);
    }

    @Override
    public int getInt(@NonNull String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    @Override
    public boolean getBoolean(@NonNull String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    @NonNull
    @Override
    public Set<String> getStringSet(@NonNull String key, @NonNull Set<String> defaultValue) {
        Set<String> value = preferences.getStringSet(key, defaultValue);
        // A copy is returned because the set handed out by SharedPreferences must not be modified.
        return value == null ? defaultValue : new HashSet<>(value);
    }

    @Override
    public boolean contains(@NonNull String key) {
        return preferences.contains(key);
    }

    @Override
    public void remove(@NonNull String key) {
        preferences.edit().remove(key).apply();
    }

    @Override
    public void clearWithExclusions(@NonNull String... keysToKeep) {
        List<String> keep = Arrays.asList(keysToKeep);
        SharedPreferences.Editor editor = preferences.edit();
        // Keys are matched exactly: with stored keys a, b and c and only a kept, b and c are
        // removed in one apply.
        for (String key : preferences.getAll().keySet()) {
            if (!keep.contains(key)) editor.remove(key);
        }
        editor.apply();
    }
}
