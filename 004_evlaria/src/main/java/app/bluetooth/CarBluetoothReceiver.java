/*
 * Handles Bluetooth device broadcasts and updates the detector's shared carDeviceConnected flag
 * for the car device only. A discovery or ACL connection marks the car connected, and an ACL
 * disconnection marks it disconnected. The listener is told only when the flag actually flips, so
 * repeated broadcasts give no duplicate callbacks.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import evlaria.bluetooth.CarBluetoothDetector;

public class CarBluetoothReceiver extends BroadcastReceiver {
    public final CarBluetoothDetector detector;

    public CarBluetoothReceiver(CarBluetoothDetector carBluetoothDetector) {
        this.detector = carBluetoothDetector;
    }

    public void onReceive(Context context, Intent intent) {
        // TextUtils.isEmpty is true for null, so past this point carDeviceAddress is non-null and
        // equals() can be called on it.
        if (!TextUtils.isEmpty(detector.carDeviceAddress)) {
            String action = intent.getAction();
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Broadcasts with no device extra, or for any other device, are ignored.
            if (bluetoothDevice != null && detector.carDeviceAddress.equals(bluetoothDevice.getAddress())) {
                if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    if (!detector.carDeviceConnected) {
                        detector.carDeviceConnected = true;
                        detector.carBTListener.onCarBTDeviceConnected(bluetoothDevice);
                    }
                    return;
                }
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && detector.carDeviceConnected) {
                    detector.carDeviceConnected = false;
                    detector.carBTListener.onCarBTDeviceDisconnected();
                }
            }
        }
    }
}
