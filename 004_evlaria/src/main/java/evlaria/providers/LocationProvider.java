/*
 * Gives the last known Location, which may be null, and a location-availability flag. It also runs
 * an availability check that reports errors to a GoogleApiTaskErrorListener.
 */
package evlaria.providers;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.location.GoogleApiTaskErrorListener;

public interface LocationProvider {

    @Nullable
    Location getLastLocation();

    boolean isLocationAvailable();

    void checkLocationAvailability(@NonNull GoogleApiTaskErrorListener listener);
}
