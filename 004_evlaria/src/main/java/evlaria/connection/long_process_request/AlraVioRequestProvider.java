/*
 * Holds the API manager used to reach the server and decides whether a server reply reports
 * success.
 */
package evlaria.connection.long_process_request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.api.ApiManager;

import org.json.JSONObject;

/**
 * Asks the server about the long-process requests still running.
 */
public class AlraVioRequestProvider {
    @NonNull
    public final ApiManager api;

    public AlraVioRequestProvider(@NonNull ApiManager api) {
        this.api = api;
    }

    /**
     * False for a null reply or one with no "success" field, because optBoolean falls back to the
     * false given here.
     */
    public boolean isSuccess(@Nullable JSONObject reply) {
        return reply != null && reply.optBoolean("success", false);
    }
}
