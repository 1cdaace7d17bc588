/*
 * Bridges Android's service-binding callbacks to a BluetoothGatt2. On connect, it stores the
 * binder, converted by BluetoothGattStub.asInterface, in the gatt's gattService field and then
 * tells the gatt's listener, if one is set. On disconnect, it clears that field and tells the
 * listener likewise.
 */
package com.c.a.a.a.a;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class BluetoothGattServiceConnection implements ServiceConnection {
    private BluetoothGatt2 gatt;

    BluetoothGattServiceConnection(BluetoothGatt2 btGatt) {
        this.gatt = btGatt;
    }

    public final void onServiceConnected(ComponentName className, IBinder service) {
        Log.d("BtGatt.BluetoothGatt", "Proxy object connected");
        this.gatt.gattService = BluetoothGattStub.asInterface(service);
        if (this.gatt.serviceListener != null) {
            this.gatt.serviceListener.onServiceConnected(7, this.gatt);
        }
    }

    public final void onServiceDisconnected(ComponentName className) {
        Log.d("BtGatt.BluetoothGatt", "Proxy object disconnected");
        // The field is cleared before the listener runs, so the listener already sees no service.
        this.gatt.gattService = null;
        if (this.gatt.serviceListener != null) {
            this.gatt.serviceListener.onServiceDisconnected(7);
        }
    }
}
