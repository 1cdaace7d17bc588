package com.dortano.bluetoothle;

import com.dortano.ble.ResponseCommand;

/**
 * Hosts ResponseCommand.startProcessing; the thread ends when that call returns.
 */
class ReadThread extends Thread {

	final SN_BluetoothLeConnection connection;

	ReadThread(SN_BluetoothLeConnection connection) {
		this.connection = connection;
	}


	public void run() {

		ResponseCommand.startProcessing();
	}

}
