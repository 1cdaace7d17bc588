/*
 * registerGpsStatusChanges records the current GPS state as a baseline, then registers the
 * receiver for provider-change broadcasts on the application context. unregisterGpsStatusChanges
 * removes it. A synchronized registered flag makes both calls idempotent. Each broadcast re-reads
 * the GPS provider, and the status updater is called only when the value differs from
 * lastGpsEnabled.
 */
package evlaria.location.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import evlaria.controllers.UserStatusUpdater;
import evlaria.logging.BringgLog;

/**
 * While the driver is on shift, reports each switch of the device's GPS on or off to the server.
 */
public class LocationMonitorBroadcaster {
    @NonNull
    public final UserStatusUpdater userStatusUpdater;
    public boolean registered;
    public boolean lastGpsEnabled;

    @NonNull
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean gpsEnabled = isGpsEnabled(context);
            // The provider-change broadcast also fires for other providers and can repeat.
            // Comparing with the last GPS state forwards only real GPS switches. For example, the
            // network provider turning off while GPS stays on sends nothing.
            if (gpsEnabled == lastGpsEnabled) return;
            lastGpsEnabled = gpsEnabled;
            BringgLog.info("LocationMonitor", "gps enabled=" + gpsEnabled);
            userStatusUpdater.updateGPSConfiguration(gpsEnabled);
        }
    };

    public LocationMonitorBroadcaster(@NonNull UserStatusUpdater userStatusUpdater) {
        this.userStatusUpdater = userStatusUpdater;
    }

    public static boolean isGpsEnabled(@NonNull Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // If no LocationManager is returned, GPS counts as disabled.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public synchronized void registerGpsStatusChanges(@NonNull Context context) {
        if (registered) return;
        // The baseline is taken before registering, so the first broadcast is compared with the
        // real state at registration and not with the default false.
        lastGpsEnabled = isGpsEnabled(context);
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        registered = true;
    }

    public synchronized void unregisterGpsStatusChanges(@NonNull Context context) {
        if (!registered) return;
        context.getApplicationContext().unregisterReceiver(receiver);
        registered = false;
    }
}
