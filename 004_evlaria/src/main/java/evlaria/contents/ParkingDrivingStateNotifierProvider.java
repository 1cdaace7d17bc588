package evlaria.contents;

import androidx.annotation.NonNull;

import evlaria.location.activityDetection.ParkingDrivingStateListener;

/**
 * Tells listeners when the driver starts driving or parks, judged by speed and the car's
 * Bluetooth.
 */
public interface ParkingDrivingStateNotifierProvider {
    void checkStateOnSpeedChange();

    void checkStateBySpeed();

    void registerParkingListener(@NonNull ParkingDrivingStateListener listener);

    void unRegisterParkingListener(@NonNull ParkingDrivingStateListener listener);
}
