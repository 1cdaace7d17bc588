package evlaria.configuration;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a new configuration given as JSON.
 */
public interface ConfigurationUpdater {
    void updateConfiguration(@NonNull JSONObject configJson) throws JSONException;
}
