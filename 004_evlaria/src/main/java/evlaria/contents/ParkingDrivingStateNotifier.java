/*
 * Turns speed readings and car Bluetooth events into driving or parking changes, kept in one
 * three-state flag. Each registered listener is told only when the state actually changes, along
 * with the mechanism that caused it. A speed between the parked and driving thresholds changes
 * nothing, so small changes near one limit do not flip the state. Listeners are kept in a
 * copy-on-write set, so adding or removing one during a notification does not disturb the loop.
 */
package evlaria.contents;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import evlaria.bluetooth.CarBTStateChangedListener;
import evlaria.bluetooth.CarBluetoothDetector;
import evlaria.location.activityDetection.ParkingDrivingStateListener;
import evlaria.location.speedDetection.UserSpeedProvider;

/**
 * Driving starts when the car's Bluetooth connects or the speed passes a driving speed; parking
 * when it disconnects or the speed drops to a walk while not connected to the car.
 */
public class ParkingDrivingStateNotifier implements ParkingDrivingStateNotifierProvider, CarBTStateChangedListener {
    /** About 18 km/h. */
    public static final float DRIVING_SPEED_METERS_PER_SECOND = 5f;
    /** About 3.6 km/h. */
    public static final float PARKED_SPEED_METERS_PER_SECOND = 1f;
    public static final String MECHANISM_SPEED = "speed";
    public static final String MECHANISM_CAR_BLUETOOTH = "car_bluetooth";

    @NonNull
    private final CarBluetoothDetector carBluetoothDetector;
    @NonNull
    private final UserSpeedProvider userSpeedProvider;
    private final Set<ParkingDrivingStateListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * This stays null until the first change, so the first event always notifies listeners,
     * whether it reports driving or parking.
     */
    private Boolean driving;

    public ParkingDrivingStateNotifier(@NonNull CarBluetoothDetector carBluetoothDetector,
                                       @NonNull UserSpeedProvider userSpeedProvider) {
        this.carBluetoothDetector = carBluetoothDetector;
        this.userSpeedProvider = userSpeedProvider;
    }

    @Override
    public void checkStateOnSpeedChange() {
        float speed = userSpeedProvider.getUserSpeed().getMeterPerSecondSpeed();
        // At 6 m/s the state becomes driving. At 3 m/s control passes to checkStateBySpeed, which
        // does nothing because 3 is above 1.
        if (speed >= DRIVING_SPEED_METERS_PER_SECOND) {
            setDriving(true, MECHANISM_SPEED);
        } else {
            checkStateBySpeed();
        }
    }

    @Override
    public void checkStateBySpeed() {
        float speed = userSpeedProvider.getUserSpeed().getMeterPerSecondSpeed();
        // A connection to the car's Bluetooth outweighs a low speed, so a stop at 0 m/s while
        // connected keeps the state as driving.
        if (speed <= PARKED_SPEED_METERS_PER_SECOND && !carBluetoothDetector.isConnectedToCarBT()) {
            setDriving(false, MECHANISM_SPEED);
        }
    }

    @Override
    public void onCarBTDeviceConnected(@NonNull BluetoothDevice bluetoothDevice) {
        setDriving(true, MECHANISM_CAR_BLUETOOTH);
    }

    @Override
    public void onCarBTDeviceDisconnected() {
        setDriving(false, MECHANISM_CAR_BLUETOOTH);
    }

    private synchronized void setDriving(boolean nowDriving, @NonNull String mechanism) {
        // A repeated state, such as a Bluetooth connect while already driving by speed, notifies
        // no one; the method is synchronized so two sources cannot both pass this check and notify
        // twice.
        if (driving != null && driving == nowDriving) {
            return;
        }
        driving = nowDriving;
        for (ParkingDrivingStateListener listener : listeners) {
            if (nowDriving) {
                listener.onDrivingDetected(mechanism);
            } else {
                listener.onParkingDetected(mechanism);
            }
        }
    }

    @Override
    public void registerParkingListener(@NonNull ParkingDrivingStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unRegisterParkingListener(@NonNull ParkingDrivingStateListener listener) {
        listeners.remove(listener);
    }
}
