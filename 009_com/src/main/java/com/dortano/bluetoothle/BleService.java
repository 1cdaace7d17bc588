package com.dortano.bluetoothle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * A GATT service of either stack: Android's or the vendor's profile.
 */
public class BleService {
	private BluetoothGattService gattService = null;
	private com.c.a.a.a.a.h profileService = null;

	public BleService(BluetoothGattService s) {
		gattService = s;
	}

	public BleService(com.c.a.a.a.a.h s) {
		profileService = s;
	}

	public UUID getUuid() {
		return gattService != null ? gattService.getUuid() : profileService.a();
	}

	/**
	 * The characteristic with this uuid, or null when the service has none.
	 */
	public BleCharacteristic getCharacteristic(UUID uuid) {
		if (gattService != null) {
			BluetoothGattCharacteristic c = gattService.getCharacteristic(uuid);
			return c == null ? null : new BleCharacteristic(c);
		}
		com.c.a.a.a.a.d c = profileService.a(uuid);
		return c == null ? null : new BleCharacteristic(c);
	}
}
