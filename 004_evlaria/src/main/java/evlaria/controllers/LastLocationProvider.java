package evlaria.controllers;

import android.location.Location;

import androidx.annotation.Nullable;

/**
 * The device's last known location.
 */
public interface LastLocationProvider {
    @Nullable
    Location getLastLocation();
}
