/*
 * Drives CarBluetoothDetector with ACL connect and disconnect broadcasts, delivered through
 * Robolectric's main looper, and records each listener call as a string. All four executors run
 * tasks inline on the calling thread, so the detector's work finishes within each broadcast. The
 * test checks that a device other than the selected car causes no callback, that a repeated
 * connect is reported once, and that the state getters follow the events.
 */
package evlaria.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.annotation.NonNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evlaria.SDKExecutors;
import evlaria.models.ConfigurationJsonTest;
import evlaria.models.configuration.Configuration;
import evlaria.storage.kvs.BringgKeyValueStorage;

/** The selected car device connecting and disconnecting reaches the registered listeners. */
@RunWith(RobolectricTestRunner.class)
public class CarBluetoothTest {

    @Test
    public void carDeviceConnectsAndDisconnects() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Runnable::run executes each task on the calling thread, so no waiting is needed after a
        // broadcast.
        SDKExecutors executors = new SDKExecutors(Runnable::run, Runnable::run, Runnable::run, Runnable::run);
        Configuration configuration = new Configuration(new JSONObject(ConfigurationJsonTest.CONFIG_JSON), ConfigurationJsonTest.APP);
        // The detector keeps its data in the app's key-value storage and reads the configuration
        // through the supplier.
        CarBluetoothDetector detector = new CarBluetoothDetector(new BringgKeyValueStorage(context, executors.mainThread()),
                () -> configuration, executors);
        // The calls are recorded in order so one list comparison checks both which callbacks fired
        // and their sequence.
        List<String> calls = new ArrayList<>();
        detector.registerCarBTStateChangedListener(new CarBTStateChangedListener() {
            @Override
            public void onCarBTDeviceConnected(@NonNull BluetoothDevice bluetoothDevice) {
                calls.add("connected " + bluetoothDevice.getAddress());
            }

            @Override
            public void onCarBTDeviceDisconnected() {
                calls.add("disconnected");
            }
        });
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        // A second device that is never selected, used to show that other connections are ignored.
        BluetoothDevice headphones = adapter.getRemoteDevice("66:77:88:99:AA:BB");

        // The car is selected before any broadcast arrives.
        detector.setSelectedCarBTDevice(context, car);
        // Produces no entry in the calls list, since the headphones are not the selected device.
        acl(context, BluetoothDevice.ACTION_ACL_CONNECTED, headphones);
        acl(context, BluetoothDevice.ACTION_ACL_CONNECTED, car);
        // A duplicate connect of the car, which adds no second "connected" entry.
        acl(context, BluetoothDevice.ACTION_ACL_CONNECTED, car);
        assertTrue(detector.isConnectedToCarBT());
        assertEquals(CarBluetoothDetector.CAR_BT_CONNECTION_STATE_CONNECTED, detector.getCarBTConnectionState());
        acl(context, BluetoothDevice.ACTION_ACL_DISCONNECTED, car);

        // Only one connect and one disconnect are reported, both for the car's address.
        assertEquals(Arrays.asList("connected 00:11:22:33:44:55", "disconnected"), calls);
        assertFalse(detector.isConnectedToCarBT());
        assertEquals(CarBluetoothDetector.CAR_BT_CONNECTION_STATE_DISCONNECTED, detector.getCarBTConnectionState());
    }

    private static void acl(Context context, String action, BluetoothDevice device) {
        // Builds the broadcast the platform would send, with the device in EXTRA_DEVICE.
        context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Runs the receivers posted to the main thread before returning, so the next assertion
        // sees their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
