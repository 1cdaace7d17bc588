package evlaria.location.beacon;

import androidx.annotation.NonNull;

/**
 * What every beacon detector is given: its name and how long after the last sighting a beacon
 * region counts as left.
 */
public interface BeaconDetectorParams {
    @NonNull
    String getDisplayName();

    int getRegionExitPeriodSeconds();
}
