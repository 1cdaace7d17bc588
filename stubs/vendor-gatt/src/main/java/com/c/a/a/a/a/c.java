// Stand-in for a phone vendor's BLE GATT SDK (short names): c receives the profile's events.
package com.c.a.a.a.a;

import android.bluetooth.BluetoothDevice;

public abstract class c {
    /** The link to the device changed state. */
    public void a(BluetoothDevice device, int status, int newState) {
    }

    /** The device's services were discovered. */
    public void a(BluetoothDevice device, int status) {
    }

    /** The device notified a new value. */
    public void a(d characteristic, BluetoothDevice device) {
    }

    /** A write finished. */
    public void b(d characteristic, BluetoothDevice device, int status) {
    }

    /** A descriptor write finished. */
    public void a(e descriptor, BluetoothDevice device, int status) {
    }
}
