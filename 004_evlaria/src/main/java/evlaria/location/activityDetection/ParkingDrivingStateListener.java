package evlaria.location.activityDetection;

import androidx.annotation.NonNull;

/** Told when activity recognition (or another mechanism, named in the argument) sees driving or parking. */
public interface ParkingDrivingStateListener {
    void onDrivingDetected(@NonNull String mechanism);

    void onParkingDetected(@NonNull String mechanism);
}
