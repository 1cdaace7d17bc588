/*
 * Wraps one characteristic of either kind; each constructor sets one field and leaves the other
 * null, and setValue writes to whichever was set.
 */
package com.dortano.bluetoothle;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A characteristic of either stack: Android's GATT or the vendor's profile.
 */
public class BleCharacteristic {
	private BluetoothGattCharacteristic gattCharacteristic = null;
	private com.c.a.a.a.a.d profileCharacteristic = null;

	public BleCharacteristic(BluetoothGattCharacteristic c) {
		gattCharacteristic = c;
	}

	public BleCharacteristic(com.c.a.a.a.a.d c) {
		profileCharacteristic = c;
	}

	public BluetoothGattCharacteristic getGattCharacteristic() {
		return gattCharacteristic;
	}

	public com.c.a.a.a.a.d getProfileCharacteristic() {
		return profileCharacteristic;
	}

	public boolean setValue(byte[] value) {
		// Android's setValue only stores the bytes on the local object; sending them to the device
		// is a separate write.
		return gattCharacteristic != null ? gattCharacteristic.setValue(value) : profileCharacteristic.a(value);
	}
}
