/*
 * Describes car Bluetooth connection tracking. Callers read the state as one of the three
 * CAR_BT_CONNECTION_STATE values and select the car device. They can register or unregister
 * state-change listeners and set a single detection listener, which may be null. They can also get
 * the connected device name and a sorted list of device options.
 */
package evlaria.location.activityDetection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.bluetooth.BluetoothDeviceProfileData;
import evlaria.bluetooth.CarBTDetectionListener;
import evlaria.bluetooth.CarBTStateChangedListener;

import java.util.ArrayList;

public interface CarHandsFreeConnectionDataProvider {
    /**
     * The three values that getCarBTConnectionState can report; 0 means the state is unknown.
     */
    int CAR_BT_CONNECTION_STATE_UNKNOWN = 0;
    int CAR_BT_CONNECTION_STATE_CONNECTED = 1;
    int CAR_BT_CONNECTION_STATE_DISCONNECTED = 2;

    int getCarBTConnectionState();

    void setSelectedCarBTDevice(@NonNull Context context, @Nullable BluetoothDevice device);

    boolean canRelyOnCarBTDetection();

    boolean isConnectedToCarBT();

    void registerCarBTStateChangedListener(@NonNull CarBTStateChangedListener listener);

    void unregisterCarBTStateChangedListener(@NonNull CarBTStateChangedListener listener);

    void setCarBTDetectionListener(@Nullable CarBTDetectionListener listener);

    @Nullable String getConnectedDeviceName();

    @NonNull ArrayList<BluetoothDeviceProfileData> getSortedCarBtOptionList();
}
