package evlaria.location.beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds the last detected beacon; distance may be null when no estimate is available.
 */
public class BeaconDetails {
    @NonNull
    public String beaconId;
    @Nullable
    public Double distance;

    @NonNull
    public String getBeaconId() {
        return beaconId;
    }

    @Nullable
    public Double getDistance() {
        return distance;
    }

    /** Keeps the beacon last ranged and its estimated distance in meters. */
    public void setDetails(@NonNull String beaconId, double distance) {
        this.beaconId = beaconId;
        this.distance = distance;
    }
}
