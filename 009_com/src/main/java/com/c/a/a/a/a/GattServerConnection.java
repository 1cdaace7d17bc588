/*
 * Connects the Android service-binding lifecycle to a GATT server proxy: on connect it wraps the
 * binder as the proxy's service and notifies the proxy's callback, and on disconnect it releases
 * the proxy, clears that service and notifies again.
 */
package com.c.a.a.a.a;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class GattServerConnection implements ServiceConnection {

    private GattServerProxy server;

    GattServerConnection(GattServerProxy server) {
        this.server = server;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
        Log.d("BluetoothGattServer", "Proxy object connected");

        // Set before the callback runs, so listeners can use the service at once.
        this.server.service = BluetoothGattStub.asInterface(serviceBinder);

        if (this.server.callback != null) {
            this.server.callback.onServiceConnected(BluetoothProfile.GATT_SERVER, this.server);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        Log.d("BluetoothGattServer", "Proxy object disconnected");

        // Runs before the service is cleared, so release still sees the old interface.
        this.server.release();
        this.server.service = null;

        if (this.server.callback != null) {
            this.server.callback.onServiceDisconnected(BluetoothProfile.GATT_SERVER);
        }
    }
}
