package evlaria.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;

import androidx.annotation.Nullable;

/**
 * The device's Bluetooth adapter state, and switching it on and off for beacon detection.
 */
@SuppressLint("MissingPermission")
public final class BluetoothStateProvider {
    private BluetoothStateProvider() {
    }

    @Nullable
    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    /** A device without Bluetooth counts as neither enabled nor disabled. */
    public static boolean isBluetoothDisabled() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && !adapter.isEnabled();
    }

    public static boolean enableBluetooth() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.enable();
    }

    public static boolean disableBluetoothAdapter() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.disable();
    }

    /** The adapter state (BluetoothAdapter.STATE_*), or -1 without an adapter. */
    public static int getBluetoothState() {
        BluetoothAdapter adapter = adapter();
        return adapter == null ? -1 : adapter.getState();
    }
}
