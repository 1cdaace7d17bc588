package com.c.a.a.a.a;

import android.bluetooth.IBluetoothStateChangeCallback;

/**
 * Binder state-change callback bound to one BluetoothGatt2, which is set once at construction.
 */
final class BluetoothStateListener extends IBluetoothStateChangeCallback.Stub {
    private BluetoothGatt2 gatt;

    BluetoothStateListener(BluetoothGatt2 btGatt) {
        this.gatt = btGatt;
    }

    /**
     * Keeps the gatt but does not call it on state changes.
     */
    public void onBluetoothStateChange(boolean on) {
    }
}
