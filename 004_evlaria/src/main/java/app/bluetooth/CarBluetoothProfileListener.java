/*
 * Receives Bluetooth profile proxy connections and uses them to tell whether the car device is
 * connected on a supported profile. The car is identified by the detector's carDeviceAddress. The
 * carDeviceConnected flag lives on the detector and the broadcast receiver also sets it, so
 * carBTListener hears of each connect or disconnect only when the flag actually changes. The
 * profile that found the car is remembered, and only that profile's disconnection reports the car
 * as gone.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import evlaria.bluetooth.CarBluetoothDetector;

import java.util.HashSet;
import java.util.Set;

public class CarBluetoothProfileListener implements BluetoothProfile.ServiceListener {
    public int connectedProfileId;
    public final Set<Integer> registeredProfiles;
    public final CarBluetoothDetector detector;

    public CarBluetoothProfileListener(CarBluetoothDetector carBluetoothDetector) {
        this.detector = carBluetoothDetector;
        // -1 matches no real profile id, so no disconnection counts until some profile has found
        // the car.
        this.connectedProfileId = -1;
        this.registeredProfiles = new HashSet<>();
    }

    public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
        if (bluetoothProfile != null) {
            if (CarBluetoothDetector.SUPPORTED_PROFILES.contains(profile)) {
                for (BluetoothDevice bluetoothDevice : bluetoothProfile.getConnectedDevices()) {
                    if (bluetoothDevice.getAddress().equals(detector.carDeviceAddress)) {
                        if (!detector.carDeviceConnected) {
                            detector.carDeviceConnected = true;
                            detector.carBTListener.onCarBTDeviceConnected(bluetoothDevice);
                        }
                        connectedProfileId = profile;
                        // Stops at the first device matching the car address; the remaining
                        // devices of this proxy are not checked.
                        break;
                    }
                }
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                // Set.add returns true only the first time a profile id is seen, so
                // closeProfileProxy is called only on that profile's first connection.
                if (registeredProfiles.add(profile)) {
                    defaultAdapter.closeProfileProxy(profile, bluetoothProfile);
                }
            }
        }
    }

    public void onServiceDisconnected(int profile) {
        if (profile == connectedProfileId && detector.carDeviceConnected) {
            detector.carDeviceConnected = false;
            detector.carBTListener.onCarBTDeviceDisconnected();
        }
    }
}
