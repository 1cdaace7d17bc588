package evlaria.storage.kvs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Set;

/**
 * The SDK's small persistent settings, by key.
 */
public interface KeyValueStorage {
    void save(@NonNull String key, @Nullable String value);

    void save(@NonNull String key, long value);

    void save(@NonNull String key, int value);

    void save(@NonNull String key, boolean value);

    void save(@NonNull String key, @NonNull Set<String> value);

    /** Saves each entry under its key, by the type of its value. */
    void saveMap(@NonNull Map<String, Object> values);

    /** The stored text, or "" when there is none. */
    @NonNull
    String getString(@NonNull String key);

    @NonNull
    String getStringWithDefault(@NonNull String key, @NonNull String defaultValue);

    long getLong(@NonNull String key);

    int getInt(@NonNull String key);

    int getInt(@NonNull String key, int defaultValue);

    boolean getBoolean(@NonNull String key, boolean defaultValue);

    @NonNull
    Set<String> getStringSet(@NonNull String key, @NonNull Set<String> defaultValue);

    boolean contains(@NonNull String key);

    void remove(@NonNull String key);

    /** Removes every key but the ones given. */
    void clearWithExclusions(@NonNull String... keysToKeep);
}
