/*
 * Declares blocking configuration fetches that must run on worker threads; either call may return
 * null, which callers must handle.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import evlaria.connection.http.models.EnvironmentConfig;

import org.json.JSONObject;

public interface BringgRestApi {
    @Nullable
    @WorkerThread
    public EnvironmentConfig getEndPointConfiguration(@NonNull String endPoint);

    /**
     * Unlike the typed endpoint lookup, this yields raw JSON.
     */
    @Nullable
    @WorkerThread
    public JSONObject getConfiguration();
}
