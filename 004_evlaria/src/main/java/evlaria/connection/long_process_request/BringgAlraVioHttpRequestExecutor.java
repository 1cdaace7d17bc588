/*
 * Extends the base HTTP executor so that each synchronous request is sent as usual and its
 * response is then inspected. When the server answers 202 and long-process requests are enabled in
 * the API config, the "long_process_id" from the JSON body goes to the monitor. The response is
 * returned unchanged to the caller either way. The monitor is supplied by the caller and kept in a
 * field, and all other constructor arguments go straight to the superclass.
 */
package evlaria.connection.long_process_request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.ApiConfigProvider;
import evlaria.account.EndPointConfig;
import evlaria.connection.http.api.BringgRetryPolicy;
import evlaria.connection.http.base.BringgHttpRequestExecutor;
import evlaria.connection.http.callbacks.HttpConnectionErrorCallback;
import evlaria.connection.http.models.WrappedRequest;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.connection.realtime.BringgNetworkTrafficCallback;
import evlaria.connection.services.RequestQueueExecutor;

/**
 * The SDK's HTTP executor when the merchant has long-process requests: a request the server
 * accepts for later (202 with a "long_process_id") is handed to the monitor, which follows it
 * until its answer comes.
 */
public class BringgAlraVioHttpRequestExecutor extends BringgHttpRequestExecutor {
    @NonNull
    private final AlraVioRequestMonitor monitor;

    public BringgAlraVioHttpRequestExecutor(@NonNull Context context, @NonNull EndPointConfig endPointConfig,
                                            @NonNull ApiConfigProvider apiConfigProvider,
                                            @NonNull HttpConnectionErrorCallback errorCallback,
                                            @NonNull BringgRetryPolicy retryPolicy,
                                            @NonNull BringgNetworkTrafficCallback trafficCallback,
                                            @NonNull AlraVioRequestMonitor monitor, @NonNull String deviceId,
                                            @Nullable String androidId, @NonNull RequestQueueExecutor requestQueue) {
        super(context, endPointConfig, apiConfigProvider, errorCallback, retryPolicy, trafficCallback, deviceId,
                androidId, requestQueue);
        this.monitor = monitor;
    }

    @NonNull
    @Override
    public WrappedResponse sendSynchronizedRequest(@NonNull WrappedRequest wrappedRequest) {
        WrappedResponse response = super.sendSynchronizedRequest(wrappedRequest);
        // Both conditions must hold: a 202 does not start monitoring while the feature is off, and
        // any other status skips the id lookup entirely.
        if (response.getStatusCode() == 202 && apiConfigProvider.isEnableAlraVioRequest()) {
            // optString gives an empty string when the key is absent, so a 202 without an id is
            // never reported to the monitor.
            String id = response.getJsonContent().optString("long_process_id");
            if (!id.isEmpty()) monitor.onAlraVioRequestStarted(id);
        }
        return response;
    }
}
