/*
 * Checks the merchant configuration first, then a one-minute gap since rapidSosTime, then builds
 * the parameters from the last known location. It hands a task for the network executor this
 * client, so the task can reach its context, API and timestamp. The method returns true once the
 * task is queued, not when the emergency call succeeds.
 */
package evlaria.contents;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import evlaria.SDKExecutors;
import evlaria.connection.http.api.EmergencyApi;
import evlaria.connection.http.models.RapidSOSParams;
import evlaria.controllers.LastLocationProvider;
import evlaria.logging.BringgLog;
import parking.RapidSosTask;
import evlaria.providers.ConfigProvider;

/**
 * Calls the emergency service for the driver (when the merchant enabled it), with the driver's
 * last location; at most once a minute.
 */
public class EmergencyClient {
    private static final long MIN_INTERVAL_MILLIS = 60_000;

    @NonNull
    public final Context context;
    @NonNull
    public final EmergencyApi rapidSosApi;
    @NonNull
    private final LastLocationProvider lastLocationProvider;
    @NonNull
    private final ConfigProvider configProvider;
    @NonNull
    private final SDKExecutors executors;
    /**
     * This is compared with SystemClock.elapsedRealtime, so it holds milliseconds since boot, and
     * 0 means no call was recorded. It is volatile so that a write from another thread is seen by
     * the next check.
     */
    public volatile long rapidSosTime;

    public EmergencyClient(@NonNull Context context, @NonNull EmergencyApi rapidSosApi,
                           @NonNull LastLocationProvider lastLocationProvider, @NonNull ConfigProvider configProvider,
                           @NonNull SDKExecutors executors) {
        this.context = context;
        this.rapidSosApi = rapidSosApi;
        this.lastLocationProvider = lastLocationProvider;
        this.configProvider = configProvider;
        this.executors = executors;
    }

    /** @return whether the call was sent */
    public boolean callEmergencyApi() {
        if (!configProvider.getConfiguration().getRapidSosConfig().isEnabled()) {
            BringgLog.info("EmergencyClient", "callEmergencyApi: rapid sos is disabled");
            return false;
        }
        // For example, with a call recorded at 100000 and now 130000, 30000 is below 60000 and the
        // call is refused; at 160000 the gap is 60000 and the call goes through.
        if (rapidSosTime != 0 && SystemClock.elapsedRealtime() - rapidSosTime < MIN_INTERVAL_MILLIS) {
            return false;
        }
        Location location = lastLocationProvider.getLastLocation();
        // With no last location the parameters are null, and the call is still queued.
        RapidSOSParams params = location == null ? null
                : new RapidSOSParams(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime());
        executors.network().execute(new RapidSosTask(this, params));
        return true;
    }
}
