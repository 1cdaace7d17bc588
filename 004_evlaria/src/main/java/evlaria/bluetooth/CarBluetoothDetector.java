/*
 * Tracks the car's hands-free Bluetooth device that the driver selected. Its address and name are
 * kept in KeyValueStorage and loaded in the constructor. While detection runs, a
 * CarBluetoothReceiver listens for found, ACL connected and ACL disconnected broadcasts, and a
 * CarBluetoothProfileListener asks the HEADSET and A2DP proxies for devices already connected;
 * both report through carBTListener, which updates state and tells every registered listener.
 * startDetection and stopDetection are synchronized and use the receiver field as the running
 * flag. setSelectedCarBTDevice stops detection, stores the new choice and restarts. Paired audio
 * devices are offered through CarBtDeviceFinder.
 */
package evlaria.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.bluetooth.CarBluetoothProfileListener;
import app.bluetooth.CarBluetoothReceiver;
import app.bluetooth.CarBtDeviceFinder;
import evlaria.SDKExecutors;
import evlaria.location.activityDetection.CarHandsFreeConnectionDataProvider;
import evlaria.logging.BringgLog;
import evlaria.providers.ConfigProvider;
import evlaria.storage.kvs.KeyValueStorage;

/**
 * Follows the car's hands-free Bluetooth device the driver selected: while detecting (on shift) it
 * listens to the device's ACL broadcasts and asks the audio profiles for already connected
 * devices, and passes connects and disconnects to the registered listeners.
 */
@SuppressLint("MissingPermission")
public class CarBluetoothDetector implements CarHandsFreeConnectionDataProvider {
    private static final String TAG = "CarBluetoothDetector";
    /**
     * Storage keys for the selected device; a null value is saved when the selection is cleared.
     */
    static final String KEY_CAR_DEVICE_ADDRESS = "car_bt_device_address";
    static final String KEY_CAR_DEVICE_NAME = "car_bt_device_name";

    /** Profiles a car hands-free device is connected through. */
    public static final Set<Integer> SUPPORTED_PROFILES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(BluetoothProfile.HEADSET, BluetoothProfile.A2DP)));

    @NonNull
    private final KeyValueStorage storage;
    @NonNull
    private final ConfigProvider configProvider;
    @NonNull
    private final SDKExecutors executors;
    /**
     * CopyOnWriteArrayList lets listeners be added or removed while a broadcast callback is
     * iterating, without a ConcurrentModificationException.
     */
    private final List<CarBTStateChangedListener> listeners = new CopyOnWriteArrayList<>();
    @Nullable
    private CarBTDetectionListener detectionListener;
    @Nullable
    private CarBluetoothReceiver receiver;
    /**
     * The stored address of the selected device. Null or empty means there is no selection, which
     * blocks detection and makes canRelyOnCarBTDetection false.
     */
    @Nullable
    public String carDeviceAddress;
    @Nullable
    private String carDeviceName;
    /**
     * Read by isConnectedToCarBT and getConnectedDeviceName; stopDetection clears it.
     */
    public boolean carDeviceConnected;
    /**
     * Starts as unknown, is set to connected or disconnected by carBTListener, and returns to
     * unknown on stop.
     */
    private int state = CAR_BT_CONNECTION_STATE_UNKNOWN;

    /** Fans the receiver's and profile listener's calls out to the registered listeners. */
    public final CarBTStateChangedListener carBTListener = new CarBTStateChangedListener() {
        @Override
        public void onCarBTDeviceConnected(@NonNull BluetoothDevice bluetoothDevice) {
            BringgLog.info(TAG, "car device connected " + bluetoothDevice.getAddress());
            // The state is set before the listeners are told, so a listener that reads
            // getCarBTConnectionState sees the new value.
            state = CAR_BT_CONNECTION_STATE_CONNECTED;
            for (CarBTStateChangedListener listener : listeners) listener.onCarBTDeviceConnected(bluetoothDevice);
        }

        @Override
        public void onCarBTDeviceDisconnected() {
            BringgLog.info(TAG, "car device disconnected");
            state = CAR_BT_CONNECTION_STATE_DISCONNECTED;
            for (CarBTStateChangedListener listener : listeners) listener.onCarBTDeviceDisconnected();
        }
    };

    public CarBluetoothDetector(@NonNull KeyValueStorage storage, @NonNull ConfigProvider configProvider,
                                @NonNull SDKExecutors executors) {
        this.storage = storage;
        this.configProvider = configProvider;
        this.executors = executors;
        this.carDeviceAddress = storage.getString(KEY_CAR_DEVICE_ADDRESS);
        this.carDeviceName = storage.getString(KEY_CAR_DEVICE_NAME);
    }

    /** Starts following the selected device (no-op without one, or when already started). */
    public synchronized void startDetection(@NonNull Context context) {
        // A non-null receiver means detection is already running. Without a selected address,
        // nothing is registered.
        if (receiver != null || carDeviceAddress == null || carDeviceAddress.isEmpty()) return;
        receiver = new CarBluetoothReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The receiver is registered on the application context, so stopDetection unregisters it
        // through the application context as well.
        context.getApplicationContext().registerReceiver(receiver, filter);
        BluetoothAdapter adapter = adapter(context);
        // Proxies are requested only when the adapter is enabled; otherwise only the broadcasts
        // are followed.
        if (adapter != null && adapter.isEnabled()) {
            CarBluetoothProfileListener profileListener = new CarBluetoothProfileListener(this);
            // One proxy request per supported profile, all sharing one profile listener.
            for (int profile : SUPPORTED_PROFILES) {
                adapter.getProfileProxy(context.getApplicationContext(), profileListener, profile);
            }
        }
    }

    public synchronized void stopDetection(@NonNull Context context) {
        if (receiver == null) return;
        try {
            // An IllegalArgumentException here means the receiver was not registered, so it is
            // ignored and the fields are still reset.
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // not registered
        }
        receiver = null;
        // The state is reset without calling onCarBTDeviceDisconnected, so the registered
        // listeners are not told of this stop.
        carDeviceConnected = false;
        state = CAR_BT_CONNECTION_STATE_UNKNOWN;
    }

    /** Offers the paired audio devices to the detection listener (when one is set). */
    public void findCarDevices(@NonNull Context context, @NonNull CarBTUserSelectionListener selectionListener) {
        BluetoothAdapter adapter = adapter(context);
        // Reading the listener once into a local means a concurrent
        // setCarBTDetectionListener(null) cannot clear it between the check and the use.
        CarBTDetectionListener listener = detectionListener;
        if (adapter == null || listener == null) return;
        // When the adapter or the detection listener is missing, neither listener is called.
        new CarBtDeviceFinder(executors, selectionListener, listener).findPairedCarDevices(adapter);
    }

    @Nullable
    private static BluetoothAdapter adapter(@NonNull Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    @Override
    public int getCarBTConnectionState() {
        return state;
    }

    @Override
    public void setSelectedCarBTDevice(@NonNull Context context, @Nullable BluetoothDevice device) {
        // Stopping first drops the old receiver. Otherwise startDetection would return early
        // because the receiver is non-null and would keep following the old device.
        stopDetection(context);
        carDeviceAddress = device == null ? null : device.getAddress();
        carDeviceName = device == null ? null : device.getName();
        storage.save(KEY_CAR_DEVICE_ADDRESS, carDeviceAddress);
        storage.save(KEY_CAR_DEVICE_NAME, carDeviceName);
        // Clearing the selection with null leaves detection stopped and both keys saved as null.
        if (device != null) startDetection(context);
    }

    @Override
    public boolean canRelyOnCarBTDetection() {
        // Requires both a selected device and the merchant's Bluetooth-monitoring setting.
        return carDeviceAddress != null && !carDeviceAddress.isEmpty()
                && configProvider.getConfiguration().useBluetoothStateMonitoring();
    }

    @Override
    public boolean isConnectedToCarBT() {
        return carDeviceConnected;
    }

    @Override
    public void registerCarBTStateChangedListener(@NonNull CarBTStateChangedListener listener) {
        // A listener that is already registered is not added again, so it is not notified twice.
        // The contains and add together are not one atomic step.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void unregisterCarBTStateChangedListener(@NonNull CarBTStateChangedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setCarBTDetectionListener(@Nullable CarBTDetectionListener listener) {
        this.detectionListener = listener;
    }

    @Nullable
    @Override
    public String getConnectedDeviceName() {
        // The name is given only while connected; otherwise the result is null even when a device
        // is selected.
        return carDeviceConnected ? carDeviceName : null;
    }

    @NonNull
    @Override
    public ArrayList<BluetoothDeviceProfileData> getSortedCarBtOptionList() {
        // Uses the default adapter rather than BluetoothManager, so no Context is needed. With no
        // adapter or no bonded set, an empty list is returned.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || adapter.getBondedDevices() == null) return new ArrayList<>(0);
        return CarBtDeviceFinder.getPairedAudioDevices(adapter.getBondedDevices());
    }
}
