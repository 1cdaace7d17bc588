package evlaria.account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Moves the SDK to another region's server.
 */
public interface EnvironmentRegionSetter {
    void setRegion(@NonNull String region);

    /** Moves to the next region not tried in this login attempt; null when all were tried. */
    @Nullable
    String switchToNextRegion();
}
