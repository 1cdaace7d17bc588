/*
 * Fetches the endpoint configuration for the environment currently held in EnvironmentStore and
 * writes it back to the store. createConfigTask reads the environment once, when the task is
 * built, so the result is saved under that environment even if the store changes while the request
 * runs. The listener hears onEndpointSaved only after the store has been updated.
 */
package evlaria.account;

import androidx.annotation.NonNull;

import evlaria.connection.enums.BringgEnvironment;
import evlaria.connection.http.api.BringgRestApi;

public class EndPointConfigFileDownloader {
    public BringgRestApi api;
    public EnvironmentStore environmentStore;

    public EndPointConfigFileDownloader(@NonNull BringgRestApi api, @NonNull EnvironmentStore environmentStore) {
        this.api = api;
        this.environmentStore = environmentStore;
    }

    public void getEndPointFile(@NonNull final EndPointChangeListener endPointChangeListener) {
        createConfigTask(endPointChangeListener).execute();
    }

    public GetEndpointConfigTask createConfigTask(@NonNull final EndPointChangeListener endPointChangeListener) {
        final BringgEnvironment environment = environmentStore.getEnvironment();
        return new GetEndpointConfigTask(api, environment.getValue(), environmentConfig -> {
            environmentStore.updateEnvironmentConfig(environment, environmentConfig);
            endPointChangeListener.onEndpointSaved();
        });
    }
}
