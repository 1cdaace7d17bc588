/*
 * Owns one PowerConnectionReceiver built around the given listener and registers it for both the
 * power-connected and power-disconnected actions. A synchronized registered flag makes repeated
 * register or unregister calls no-ops. isRegistered reads that flag under the same lock.
 */
package evlaria.location.status;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import evlaria.receivers.PowerConnectionReceiver;

/**
 * Registers a {@link PowerConnectionReceiver} for the charger broadcasts while the SDK runs
 * (registered on shift start, unregistered on shift end). Registering twice keeps one receiver.
 */
public class PowerConnectionBroadcaster {
    @NonNull
    private final PowerConnectionReceiver receiver;
    private boolean registered;

    public PowerConnectionBroadcaster(@NonNull PowerConnectionReceiver.PowerConnectionListener listener) {
        this.receiver = new PowerConnectionReceiver(listener);
    }

    public synchronized void registerPowerConnectionReceiver(@NonNull Context context) {
        if (registered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Registering and unregistering on the application context lets the two calls receive
        // different contexts and still refer to the same registration.
        context.getApplicationContext().registerReceiver(receiver, filter);
        registered = true;
    }

    public synchronized void unregisterPowerConnectionReceiver(@NonNull Context context) {
        if (!registered) return;
        context.getApplicationContext().unregisterReceiver(receiver);
        registered = false;
    }

    public synchronized boolean isRegistered() {
        return registered;
    }
}
