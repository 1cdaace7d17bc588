package evlaria.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

/** Told when the selected car Bluetooth device connects or disconnects. */
public interface CarBTStateChangedListener {
    void onCarBTDeviceConnected(@NonNull BluetoothDevice bluetoothDevice);

    void onCarBTDeviceDisconnected();
}
