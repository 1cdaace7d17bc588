/*
 * Ends a BLE scan when run. It stops the adapter scan with the scanner's callback and sends code
 * 4100 only if the scanner still marked itself as scanning, then clears that flag.
 */
package com.dortano.bluetoothle;

import com.dortano.handler.ErrorReporter;
import com.dortano.utils.LogUtil;

class ScanStopTask implements Runnable {

	final BleScanner scanner;

	ScanStopTask(BleScanner scanner) {
		this.scanner = scanner;
	}

	public void run() {

		scanner.adapter.stopLeScan(scanner.scanCallback);
		LogUtil.log("SN_BluetoothLeScan", "stopLeScan");
		// If setScanEnabled(false) already ran, scanning is false and no 4100 is sent.
		if (scanner.scanning)
			ErrorReporter.sendEmpty(4100);
		scanner.scanning = false;
	}
}
