/*
 * Binder that hands bound clients the SN_BluetoothLeService instance it was built with.
 */
package com.dortano.bluetoothle;

import android.os.Binder;

public class BleBinder extends Binder {
	final SN_BluetoothLeService service;

	public BleBinder(SN_BluetoothLeService service) {
		this.service = service;
	}

	public SN_BluetoothLeService getService() {
		return service;
	}
}
