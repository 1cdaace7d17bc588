package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.enums.BringgEnvironment;
import evlaria.connection.http.models.EnvironmentConfig;
import evlaria.logging.BringgLog;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the servers of an environment from its endpoints file. The address of the files is the
 * system property "evlaria.endpoints.url" (default https://driver-api.platform.example/endpoints);
 * the environment's name is appended.
 */
public class EndpointsApiProvider {
    static final String DEFAULT_URL = "https://driver-api.platform.example/endpoints";

    private final OkHttpClient client = new OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build();

    @NonNull
    static String endpointsUrl(@NonNull BringgEnvironment environment) {
        String base = System.getProperty("evlaria.endpoints.url", DEFAULT_URL);
        return base.replaceAll("/+$", "") + "/" + environment.getValue() + ".json";
    }

    /** The servers, or null when the file could not be had. */
    @Nullable
    public EnvironmentConfig getEnvironmentConfig(@NonNull BringgEnvironment environment) {
        Request request = new Request.Builder().url(endpointsUrl(environment)).get().build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            return new EnvironmentConfig(new JSONObject(response.body().string()));
        } catch (IOException | org.json.JSONException e) {
            BringgLog.error("EndpointsApiProvider", "endpoints fetch failed: " + e);
            return null;
        }
    }
}
