package evlaria.location.updates;

import android.location.Location;

/**
 * Receives location results, availability changes and error codes from ServiceResults.
 */
public interface BringgLocationReceiver {
    void onLocationChanged(Location location);

    void onLocationAvailabilityChanged(boolean isAvailable);

    void onLocationError(int errorCode);
}
