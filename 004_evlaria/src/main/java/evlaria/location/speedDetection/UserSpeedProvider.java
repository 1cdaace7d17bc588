package evlaria.location.speedDetection;

import androidx.annotation.NonNull;

/**
 * Gives the driver's current speed.
 */
public interface UserSpeedProvider {
    @NonNull
    UserSpeed getUserSpeed();
}
