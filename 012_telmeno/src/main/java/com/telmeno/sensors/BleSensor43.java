/*
 * Drives the platform's LE scan and turns each scan result into a timestamped advertisement for
 * the base class to batch. status is -1 when no adapter was found, 1 when ready and 2 while
 * scanning. startSensing and stopSensing move it between 1 and 2 and set idle to match.
 */
package com.telmeno.sensors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;

import com.telmeno.helpers.Logger;
import com.telmeno.models.BleAdvertisement;
import com.telmeno.naosdk.api.ISensorObserver;

/**
 * BLE sensor for Android 4.3 and later, on the adapter's LE scan.
 */
public class BleSensor43 extends BleSensorBase implements BluetoothAdapter.LeScanCallback {

	private BluetoothAdapter adapter;

	public BleSensor43(ContextWrapper context, ISensorObserver sensorObserver) {
		setObserver(sensorObserver);
		thread = new Thread(this);
		thread.setName("BLE_Thread");
		// The looper thread is started before the adapter lookup, so it runs even when no adapter
		// is found and status ends at -1.
		thread.start();

		BluetoothManager manager = (context == null) ? null
				: (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = (manager == null) ? null : manager.getAdapter();
		status = (adapter == null) ? -1 : 1;
	}

	@Override
	public boolean isBluetoothOn() {
		return adapter != null && adapter.isEnabled();
	}

	@Override
	public boolean startSensing() {
		// Refuses when there is no adapter (-1), a scan is already running (2), or Bluetooth is
		// off.
		if (status != 1 || !isBluetoothOn()) {
			Logger.debug(this.getClass().getName(), "Cannot start BLE sensor: previous state = " + status);
			return false;
		}
		if (!adapter.startLeScan(this)) {
			Logger.error(this.getClass().getName(), "Cannot start BLE scan");
			return false;
		}
		status = 2;
		idle = 0;
		return true;
	}

	@Override
	public void stopSensing() {
		if (status != 2)
			return;
		adapter.stopLeScan(this);
		status = 1;
		idle = 1;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// The timestamp is taken on arrival from the wall clock, and onAdvertisement compares it
		// with its last flush to send batches about once per second.
		onAdvertisement(new BleAdvertisement(System.currentTimeMillis(), device.getAddress(), scanRecord, rssi));
	}
}
