/*
 * Watches the service's current request on a background loop and times it out. Every 100 ms it
 * increments the shared timeoutCount, and once the count passes 100 while a request is pending it
 * reports TIMEOUT, logs the request and disconnects that address. It then hands off to a
 * MonitorRestartTask, which clears the request and moves the service on.
 */
package com.dortano.bluetoothle;

import android.util.Log;

class BleMonitorTask implements Runnable {

	final SN_BluetoothLeService service;

	BleMonitorTask(SN_BluetoothLeService service) {
		this.service = service;
	}


	public void run() {
		Log.d("blelib", "monitoring thread start");
		// The count is reset here, so the timeout window is measured from when this thread starts.
		service.timeoutCount = 0;

		try {
			while (service.running) {
				Thread.sleep(100);
				service.timeoutCount++;
				// With 100 ms sleeps, the count reaches 101 after about 10.1 s. While no request
				// is pending, the loop keeps counting and never acts.
				if (service.timeoutCount > 100 && service.request != null) {
					// fail with timeout
					Log.d("blelib", "-processrequest type " + service.request.operation + " address " + service.request.address + " [timeout]");
					service.reportRequestStatus(service.request.address, service.request.operation, RequestStatus.TIMEOUT);
					service.logMessage("-processrequest type " + service.request.operation + " address " + service.request.address + " [timeout]");
					if (service.gattBle != null)
						service.gattBle.disconnect(service.request.address);

					// The restart runs on its own thread and the loop then breaks, so one monitor
					// handles at most one timeout.
					new Thread(new MonitorRestartTask(this), "th-ble").start();
					break;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.d("blelib", "monitoring thread exception");
		}

		Log.d("blelib", "monitoring thread stop");
	}

}
