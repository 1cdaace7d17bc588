package evlaria.controllers.diagnostics;

import androidx.annotation.NonNull;

import evlaria.SDKExecutors;
import evlaria.connection.NetworkConnectivityLiveData;
import evlaria.diagnostics.DiagnosticsApi;

/**
 * The SDK's diagnostics: a DiagnoseManager whose connection check is the SDK's network state
 * (each time a connection is found, the logger notes it).
 */
public class ApiHealthChecker extends DiagnoseManager {

    public ApiHealthChecker(@NonNull DiagnosticsApi diagnoseRunner,
                            @NonNull BringgDiagnoseLogger logger,
                            @NonNull NetworkConnectivityLiveData networkConnectivity,
                            @NonNull SDKExecutors executors) {
        super(diagnoseRunner, logger, () -> {
            boolean connected = Boolean.TRUE.equals(networkConnectivity.hasActiveConnection());
            if (connected) logger.onConnection();
            return connected;
        }, executors);
    }
}
