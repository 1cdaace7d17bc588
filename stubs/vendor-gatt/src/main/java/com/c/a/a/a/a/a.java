// Stand-in for a phone vendor's BLE GATT SDK (short names): a is the GATT profile of the vendor's stack.
package com.c.a.a.a.a;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface a {
    /** Registers the callback for the profile's events. */
    boolean a(c callback);

    /** Connects to the device. */
    boolean a(BluetoothDevice device, boolean autoConnect);

    /** Drops the link to the device. */
    void a(BluetoothDevice device);

    boolean b(BluetoothDevice device);

    /** The device's services ({@link h}). */
    List<?> c(BluetoothDevice device);

    /** Reads the characteristic. */
    boolean a(d characteristic);

    /** Writes the characteristic's value. */
    boolean b(d characteristic);

    boolean a(d characteristic, boolean enable);

    /** Writes the descriptor. */
    boolean a(e descriptor);
}
