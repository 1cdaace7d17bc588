// Stand-in for a phone vendor's BLE GATT SDK (short names): b hands out the vendor's GATT profile.
package com.c.a.a.a.a;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

public final class b {
    private b() {
    }

    /**
     * Asks for the vendor's GATT profile, delivered to the listener when the vendor stack has
     * bound it. This device has no vendor stack, so the answer is false and nothing is delivered.
     */
    public static boolean a(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        return false;
    }
}
