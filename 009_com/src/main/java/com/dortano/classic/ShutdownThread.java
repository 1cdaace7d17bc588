/*
 * Tears down a classic connection off the caller's thread. It stops ResponseCommand, clears
 * connected so the read and pump loops end, and cancels any connect attempt. It then interrupts
 * and drops the pair, protocol, pump and read threads, and closes the streams and socket.
 */
package com.dortano.classic;

import com.dortano.ble.ResponseCommand;
import com.dortano.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ShutdownThread extends Thread {

	final ClassicConnection connection;

	ShutdownThread(ClassicConnection connection) {
		this.connection = connection;
	}
	public void run() {
		LogUtil.log("SN_BluetoothConnection", "shutdownClient");
		if (ResponseCommand.isRunning()) {
			ResponseCommand.stopProcessing();
		}
		if (connection.connected) {
			// connected is cleared before the interrupts, so loops that wake from sleep see false
			// and exit, and write refuses from here on.
			connection.connected = false;
		}

		connection.cancelConnect();

		if (connection.pairThread != null) {
			connection.pairThread.interrupt();
			connection.pairThread = null;
		}

		if (connection.protocolThread != null) {
			connection.protocolThread.interrupt();
			connection.protocolThread = null;
		}

		if (connection.writeThread != null) {
			connection.writeThread.interrupt();
			connection.writeThread = null;
		}

		if (connection.readThread != null) {
			connection.readThread.interrupt();
			connection.readThread = null;
		}

		// Closing the socket makes a read blocked in ReadThread throw IOException, which ends that
		// thread.
		if (connection.socket != null) {
			try {
				InputStream inStream = connection.socket.getInputStream();
				OutputStream outStream = connection.socket.getOutputStream();
				inStream.close();
				outStream.close();
				connection.socket.close();
			} catch (IOException e) {
				LogUtil.log("SN_BluetoothConnection",
						"shutdownClient Exception:" + e);
			}

			// Reached whether or not a close threw, so socket is always cleared once this block
			// runs.
			connection.socket = null;
		}
	}
}
