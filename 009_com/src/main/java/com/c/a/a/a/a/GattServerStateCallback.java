package com.c.a.a.a.a;

import android.bluetooth.IBluetoothStateChangeCallback;

// Binder callback for Bluetooth state changes; it only keeps a reference to its server proxy.
final class GattServerStateCallback extends IBluetoothStateChangeCallback.Stub {

    private GattServerProxy server;

    /**
     * Holds the proxy but never calls it on state changes.
     */
    GattServerStateCallback(GattServerProxy server) {
        this.server = server;
    }

    @Override
    public void onBluetoothStateChange(boolean on) {
    }

}
