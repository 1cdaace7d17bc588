package evlaria.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Turns the system's charger broadcasts (power connected / disconnected) into listener calls.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {

    /** Told when a charger is plugged in or removed. */
    public interface PowerConnectionListener {
        void onChargerConnected();

        void onChargerDisconnected();
    }

    @NonNull
    private final PowerConnectionListener listener;

    public PowerConnectionReceiver(@NonNull PowerConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            listener.onChargerConnected();
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            listener.onChargerDisconnected();
        }
    }
}
