/*
 * Implements GeocodeProvider by handing each lookup to the network executor, where
 * ApiManager.reverseGeocode runs. The address it returns is then posted to the callback through
 * the main-thread executor.
 */
package evlaria.location.geocode;

import androidx.annotation.NonNull;

import evlaria.SDKExecutors;
import evlaria.connection.http.api.ApiManager;
import evlaria.content.ResultCallback;
import evlaria.providers.GeocodeProvider;

/**
 * Addresses by the server's reverse geocoding; answered on the main thread.
 */
public class BringgGeocodeProvider implements GeocodeProvider {
    @NonNull
    private final ApiManager api;
    @NonNull
    private final SDKExecutors executors;

    public BringgGeocodeProvider(@NonNull ApiManager api, @NonNull SDKExecutors executors) {
        this.api = api;
        this.executors = executors;
    }

    @Override
    public void getAddress(double lat, double lng, @NonNull ResultCallback<String> callback) {
        executors.network().execute(() -> {
            // A blocking call, run on the network executor off the caller's thread. Whatever it
            // returns is passed to the callback unchanged.
            String address = api.reverseGeocode(lat, lng);
            executors.mainThread().execute(() -> callback.onResult(address));
        });
    }
}
