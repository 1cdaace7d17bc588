/*
 * Resolves backend endpoints per region: realtime and API URLs, whether a region is local, the
 * current API endpoint, and the selected server configuration.
 */
package evlaria.account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.models.ServerConfig;

public interface EndPointConfig {

    String getRealtimeUrl(@NonNull String region);

    String getApiUrl(@NonNull String region);

    boolean isLocal(@NonNull String region);

    @NonNull
    String getApiEndpoint();

    @Nullable
    ServerConfig getSelectedServerConfig();
}
