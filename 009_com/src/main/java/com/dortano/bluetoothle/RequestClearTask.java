/*
 * Sets the service's request to null, then calls processNextRequest on whichever thread runs this
 * task.
 */
package com.dortano.bluetoothle;

class RequestClearTask implements Runnable {

	final SN_BluetoothLeService service;

	RequestClearTask(SN_BluetoothLeService service) {
		this.service = service;
	}


	public void run() {
		service.request = null;
		service.processNextRequest();
	}

}
