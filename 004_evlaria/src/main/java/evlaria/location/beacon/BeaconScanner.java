package evlaria.location.beacon;

import androidx.annotation.NonNull;

import evlaria.models.Home;

/**
 * Starts the beacon detection of a home near it, and stops it.
 */
public interface BeaconScanner {
    void startBeaconServiceIfNeeded(@NonNull Home home);

    void stopBeaconService();
}
