package com.dortano.bluetoothle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Logs the devices a scan of the GATT stack finds; searching for meters goes through BleScanner.
 */
class ScanCallbackImpl implements BluetoothAdapter.LeScanCallback {

	final GattBleImpl ble;

	ScanCallbackImpl(GattBleImpl ble) {
		this.ble = ble;
	}

	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		ble.service.logMessage("found " + device.getAddress() + " rssi " + rssi);
	}
}
