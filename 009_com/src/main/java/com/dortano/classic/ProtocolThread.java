package com.dortano.classic;

import com.dortano.ble.ResponseCommand;

/**
 * Hosts ResponseCommand.startProcessing; the thread ends when that call returns.
 */
class ProtocolThread extends Thread {

	final ClassicConnection connection;

	ProtocolThread(ClassicConnection connection) {
		this.connection = connection;
	}
	public void run() {

		ResponseCommand.startProcessing();
	}
}
