/*
 * Base for the beacon detectors. Subclasses implement connect, disconnect, isConnected and
 * getDetectionApi, and call the report methods when they see or lose a beacon. Each entry or exit
 * first updates regionEnterTimes and is then forwarded to the BeaconDetectorListener, tagged with
 * the subclass's detection api. Connection changes go to the same listener with the detector
 * itself. The map is a ConcurrentHashMap, so it can be read and written from several threads.
 */
package evlaria.location.beacon;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import beacon.BeaconDetectorListener;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One way of detecting the home's beacons (AltBeacon, the platform BLE scanner, broadcasts). It
 * reports its connection and each region enter and exit to its listener.
 */
public abstract class BeaconDetector {
    @NonNull
    public final Context context;
    @NonNull
    public final Collection<String> beaconIds;
    @NonNull
    public final BeaconDetectorListener listener;
    @NonNull
    public final String displayName;
    /**
     * Kept in seconds and converted by getExitPeriodMillis.
     */
    public final int regionExitPeriodSeconds;
    /** The last time each beacon was seen. */
    public final Map<String, Long> regionEnterTimes = new ConcurrentHashMap<>();

    public BeaconDetector(@NonNull Context context, @NonNull Collection<String> beaconIds,
                          @NonNull BeaconDetectorListener listener, @NonNull String displayName,
                          int regionExitPeriodSeconds) {
        this.context = context;
        this.beaconIds = beaconIds;
        this.listener = listener;
        this.displayName = displayName;
        this.regionExitPeriodSeconds = regionExitPeriodSeconds;
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    /**
     * Called on every entry, exit and connection report to tag the event, so it must not return
     * null.
     */
    @NonNull
    public abstract BeaconDetectionApi getDetectionApi();

    /** How long after a start the detector begins to report. */
    public long getDelay() {
        return 0;
    }

    @NonNull
    public String getDisplayName() {
        return displayName;
    }

    public long getExitPeriodMillis() {
        // The 1000L keeps the product in long arithmetic. For example, 30 seconds gives 30 000 ms.
        return regionExitPeriodSeconds * 1000L;
    }

    public void onRegionEnter(@NonNull String beaconId, @Nullable Double distance) {
        // The time is stamped before the listener is told, so the listener already sees the
        // beacon's entry in the map.
        regionEnterTimes.put(beaconId, System.currentTimeMillis());
        listener.onBeaconRegionEnter(getDetectionApi(), beaconId, distance);
    }

    public void onRegionExit(@NonNull String beaconId) {
        // Removing the key rather than zeroing it means an absent beacon has no entry at all.
        regionEnterTimes.remove(beaconId);
        listener.onBeaconRegionLeave(getDetectionApi(), beaconId);
    }

    public void notifyConnectionChanged() {
        // The listener gets whichever state isConnected reports at this moment, not the state from
        // when the change happened.
        if (isConnected()) {
            listener.onDetectorConnected(this, getDetectionApi());
        } else {
            listener.onDetectorDisconnected(this, getDetectionApi());
        }
    }

    public void reportConnectionStateToCallback() {
        notifyConnectionChanged();
    }

    public void reportBeaconIdDetectionToCallback(@NonNull String beaconId, double distance) {
        // The primitive distance is boxed, so reports from this path always carry a non-null
        // Double, unlike direct onRegionEnter calls.
        onRegionEnter(beaconId, distance);
    }

    public void reportBeaconIdExitToCallback(@NonNull String beaconId) {
        onRegionExit(beaconId);
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + displayName + ", connected=" + isConnected() + "}";
    }
}
