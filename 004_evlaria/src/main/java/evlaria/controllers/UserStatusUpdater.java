package evlaria.controllers;

import androidx.annotation.NonNull;

import evlaria.connection.http.api.ApiManager;
import evlaria.logging.BringgLog;

/**
 * Tells the server about the state of the driver's device, off the calling thread.
 */
public class UserStatusUpdater {
    @NonNull
    public final ApiManager api;

    public UserStatusUpdater(@NonNull ApiManager api) {
        this.api = api;
    }

    /** Whether the device's GPS is present and usable. */
    public void updateGPSConfiguration(boolean gpsEnabled) {
        api.executors.network().execute(() -> {
            if (!api.updateGpsConfiguration(gpsEnabled)) {
                BringgLog.warn("UserStatusUpdater", "gps state not reported, enabled=" + gpsEnabled);
            }
        });
    }
}
