/*
 * Checks that SN_BluetoothLeConnection.send returns false when a BLE object, a device address and
 * a write characteristic are all set but no connection exists for that address.
 */
package com.dortano.bluetoothle;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SN_BluetoothLeConnectionTest {
    private final SN_BluetoothLeConnection connection = SN_BluetoothLeConnection.getBlueToothBleConnection();

    @After
    public void tearDown() {
        // The connection object comes from a static getter, so the fields a test sets on it are
        // cleared here and do not carry into other tests.
        connection.ble = null;
        connection.setWriteCharacteristic(null);
        SN_BluetoothLeConnection.deviceAddress = null;
    }

    @Test
    public void sendReportsFailureWhileNoConnectionExistsForTheAddress() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The service is created only to take its BLE object, after the package manager has been
        // set to report BLE support.
        connection.ble = Robolectric.buildService(SN_BluetoothLeService.class).create().get().getBle();
        SN_BluetoothLeConnection.deviceAddress = "5C:F8:21:00:00:09";
        connection.setWriteCharacteristic(new BleCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE)));
        // The write is refused, so the write thread keeps the packet for its next pass.
        assertFalse(connection.send(new byte[] {1, 2, 3}));
    }
}
