/*
 * Turns the app's beacon region broadcasts into the base detector's onRegionEnter and onRegionExit
 * calls. connect registers the receiver for the enter and exit actions and marks the detector
 * connected; disconnect unregisters it and clears the flag. Both methods notify connection
 * listeners.
 */
package beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import evlaria.location.beacon.BeaconDetectionApi;
import evlaria.location.beacon.BeaconDetector;

import java.util.Collection;

/**
 * receives beacon region events as broadcast intents
 */
public class IntentBeaconDetector extends BeaconDetector {

    /**
     * A missing or empty beacon_id becomes unknown, and an enter without a distance extra reports
     * -1.0. Actions other than enter and exit trigger no region call, though result data is still
     * set for them.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @Nullable Intent intent) {
            if(intent == null) return;
            String action = intent.getAction();
            String beaconId = intent.getStringExtra("beacon_id");
            if (TextUtils.isEmpty(beaconId))
                beaconId = "unknown";

            if ("action_enter_beacon_region".equals(action)) {
                final float distance = intent.getFloatExtra("distance", -1f);
                IntentBeaconDetector.this.onRegionEnter(beaconId, (double)distance);
            } else if ("action_exit_beacon_region".equals(action)) {
                IntentBeaconDetector.this.onRegionExit(beaconId);
            }
            // Result data only reaches the sender when the broadcast is ordered.
            setResultData("beacon event handled, beaconId=" + beaconId);
        }
    };

    public boolean connected;

    public IntentBeaconDetector(@NonNull Context context, @NonNull Collection<String> beaconIds, @NonNull BeaconDetectorListener listener) {
        super(context, beaconIds, listener, "intent", 0);
    }

    @Override
    public void disconnect() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on an earlier connect.
        context.unregisterReceiver(receiver);
        connected = false;
        notifyConnectionChanged();
    }

    @Override
    public void connect() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_enter_beacon_region");
        filter.addAction("action_exit_beacon_region");
        // the app's own beacon broadcasts only: other apps cannot forge region enters and exits
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        connected = true;
        notifyConnectionChanged();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @NonNull
    @Override
    public BeaconDetectionApi getDetectionApi() {
        return BeaconDetectionApi.INTENT;
    }

    @Override
    public long getDelay() {
        return 0;
    }


}
