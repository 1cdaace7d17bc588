/*
 * Reads the current environment on the caller's thread and fetches its config on the network
 * executor. It then returns to the main thread to store the config or log the miss, and calls the
 * listener there either way.
 */
package evlaria.account;

import androidx.annotation.NonNull;

import evlaria.connection.enums.BringgEnvironment;
import evlaria.connection.http.api.EndpointsApiProvider;
import evlaria.connection.http.models.EnvironmentConfig;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.util.Executors;

/**
 * Fetches the servers of the environment (one per region) before a login; the listener is told
 * when that is done, whether or not the servers could be had.
 */
public class EndpointsFetcher {
    @NonNull
    private final EndpointsApiProvider apiProvider;
    @NonNull
    private final EnvironmentStore environmentStore;
    @NonNull
    private final Executors executors;

    public EndpointsFetcher(@NonNull EndpointsApiProvider apiProvider, @NonNull EnvironmentStore environmentStore,
                            @NonNull Executors executors) {
        this.apiProvider = apiProvider;
        this.environmentStore = environmentStore;
        this.executors = executors;
    }

    public void refreshEndpoints(@NonNull EndPointChangeListener listener) {
        // Read before the hop, so the config is stored under the environment it was fetched for,
        // even if the store changes meanwhile.
        BringgEnvironment environment = environmentStore.getEnvironment();
        executors.network().execute(() -> {
            EnvironmentConfig config = apiProvider.getEnvironmentConfig(environment);
            executors.mainThread().execute(() -> {
                if (config != null) {
                    environmentStore.updateEnvironmentConfig(environment, config);
                } else {
                    BringgLog.error(LogTag.LOGIN, "no endpoints for environment " + environment + ", keeping the stored ones");
                }
                // Runs after the store update, so the listener sees the new config whenever one
                // was fetched.
                listener.onEndpointSaved();
            });
        });
    }
}
