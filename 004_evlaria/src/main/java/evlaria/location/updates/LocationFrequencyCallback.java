package evlaria.location.updates;

import androidx.annotation.NonNull;

/**
 * Supplies LocationManager's interval and priority, and is told when a new request has been
 * registered.
 */
public interface LocationFrequencyCallback {

    /**
     * Called after a location request with a new frequency has been registered
     */
    void onLocationUpdateBaseFrequencyChanged();

    /**
     * Create LocationRequest with specific frequency updates
     *
     * @return LocationUpdateParams with required LocationRequest fields
     */
    @NonNull
    LocationUpdateParams createLocationUpdateParams();

}
