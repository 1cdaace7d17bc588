/*
 * After a timeout, sets the monitored service's request to null, then calls processNextRequest on
 * this thread.
 */
package com.dortano.bluetoothle;

class MonitorRestartTask implements Runnable {

	final BleMonitorTask monitor;

	MonitorRestartTask(BleMonitorTask monitor) {
		this.monitor = monitor;
	}


	public void run() {
		monitor.service.request = null;
		monitor.service.processNextRequest();
	}

}
