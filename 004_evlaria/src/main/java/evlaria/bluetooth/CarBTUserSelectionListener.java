package evlaria.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

/** Receives the car device the user picked from the offered list (null: none). */
public interface CarBTUserSelectionListener {
    void onCarBTDeviceSelected(@Nullable BluetoothDevice device);
}
