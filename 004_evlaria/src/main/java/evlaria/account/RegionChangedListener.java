/*
 * Receives the region name whenever the active region changes.
 */
package evlaria.account;

import androidx.annotation.NonNull;

public interface RegionChangedListener {
    void onRegionChanged(@NonNull String region);
}
