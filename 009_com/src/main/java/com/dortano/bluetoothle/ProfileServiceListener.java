package com.dortano.bluetoothle;

import android.bluetooth.BluetoothProfile;

/**
 * Takes the vendor's GATT profile once the vendor stack hands it over, and registers for its
 * callbacks.
 */
class ProfileServiceListener implements BluetoothProfile.ServiceListener {

	final ProfileBleImpl ble;

	ProfileServiceListener(ProfileBleImpl ble) {
		this.ble = ble;
	}

	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		ble.profile = (com.c.a.a.a.a.a) proxy;
		ble.profile.a(ble.profileCallback);
	}

	public void onServiceDisconnected(int profile) {
		ble.profile = null;
	}
}
