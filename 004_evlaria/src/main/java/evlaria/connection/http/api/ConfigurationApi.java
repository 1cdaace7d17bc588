package evlaria.connection.http.api;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The merchant configuration.
 */
public interface ConfigurationApi {
    /** The configuration, or null when it could not be had. */
    @Nullable
    JSONObject getConfiguration();
}
