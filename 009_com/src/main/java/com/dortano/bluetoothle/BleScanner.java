/*
 * Starts and stops BLE scans on the given adapter with one shared callback. Enabling a scan also
 * posts a ScanStopTask on the handler so the scan ends after 20 seconds, and it sends code 4097.
 */
package com.dortano.bluetoothle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

import com.dortano.handler.ErrorReporter;

@SuppressLint("NewApi")
public class BleScanner {
	BluetoothAdapter adapter = null;
	/**
	 * ScanStopTask reads this flag to decide whether to send its end code, so a scan already
	 * disabled here reports no end.
	 */
	boolean scanning = false;

	BluetoothAdapter.LeScanCallback scanCallback = new BleScanCallback(this);
	private Handler handler;

	public BleScanner(Handler handler, BluetoothAdapter adapter) {
		this.adapter = adapter;
		this.handler = handler;
	}

	public void setScanEnabled(boolean enabled) {

		if (enabled) {
			// Stops scanning after a pre-defined scan period.
			handler.postDelayed(new ScanStopTask(this), 20000);
			scanning = true;
			adapter.startLeScan(scanCallback);
			ErrorReporter.sendEmpty(4097);
		} else {
			scanning = false;
			adapter.stopLeScan(scanCallback);
		}
	}

}
