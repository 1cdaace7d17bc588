package evlaria.location.beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Beacon distance from a signal, and its band.
 */
public final class BeaconUtil {
    private BeaconUtil() {
    }

    /**
     * The log-distance estimate in meters from the advertised power at 1 m and the received
     * strength; -1 when the power is unknown.
     */
    public static double calculateDistance(int txPower, int rssi) {
        if (txPower == 0 || txPower == 127 || rssi == 0) {
            return -1;
        }
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    @NonNull
    public static BeaconDistance getDistance(@Nullable Double distance) {
        if (distance == null || distance < 0) return BeaconDistance.UNKNOWN;
        if (distance < 0.5) return BeaconDistance.IMMEDIATE;
        if (distance < 3) return BeaconDistance.NEAR;
        return BeaconDistance.FAR;
    }
}
