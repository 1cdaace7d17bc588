package evlaria.storage.kvs;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * Hands the SDK's shared preferences to the code that reads them directly.
 */
public class SharedPreferencesWrapper {
    @NonNull
    private final SharedPreferences sharedPreferences;

    public SharedPreferencesWrapper(@NonNull SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    @NonNull
    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    @NonNull
    public SharedPreferences.Editor edit() {
        return sharedPreferences.edit();
    }
}
