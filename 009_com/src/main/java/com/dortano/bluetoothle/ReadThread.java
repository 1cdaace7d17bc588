package com.dortano.bluetoothle;

import com.dortano.ble.ConnectionState;

/**
 * Hosts ConnectionState.runProtocol; the thread ends when that call returns.
 */
class ReadThread extends Thread {

	final SN_BluetoothLeConnection connection;

	ReadThread(SN_BluetoothLeConnection connection) {
		this.connection = connection;
	}


	public void run() {

		ConnectionState.runProtocol();
	}

}
