package evlaria.connection;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Whether a request to the server succeeded, from the answer it got (null for none).
 */
public class NetworkResult {
    @Nullable
    private final JSONObject response;

    public NetworkResult(@Nullable JSONObject response) {
        this.response = response;
    }

    public boolean success() {
        return response != null;
    }

    @Nullable
    public JSONObject getResponse() {
        return response;
    }
}
