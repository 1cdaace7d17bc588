package com.dortano.classic;

import com.dortano.ble.ResponseCommand;
import com.dortano.utils.MessageToast;

import java.io.IOException;
import java.io.InputStream;

/**
 * Feeds socket bytes into ResponseCommand.receive until connected is cleared or a read fails.
 */
class ReadThread extends Thread {

	final ClassicConnection connection;

	ReadThread(ClassicConnection connection) {
		this.connection = connection;
	}

	public void run() {

		// This buffer is reused on every read, so receive must copy anything it keeps.
		byte[] buffer = new byte[1024];
		int bytes;

		InputStream tmpIn = null;
		connection.connected = true;
		// Keep listening to the InputStream while connected
		while (connection.connected) {
			// A missing socket ends the thread with a toast instead of a read.
			if (connection.socket != null && connection.connected) {
			} else {
				MessageToast.getInstance();
				MessageToast.show(ClassicConnection.context, "没有连接，请先连接设备");
				return;
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				tmpIn = connection.socket.getInputStream();
				// Read from the InputStream
				bytes = tmpIn.read(buffer);
				ResponseCommand.receive(buffer, bytes, null);

			} catch (NullPointerException e) {
				// The socket was cleared by shutdown after the check above; end the loop.
				break;
			} catch (IOException e) {

				// A read failure, such as the socket closed by shutdown, always ends the loop.
				if (connection.connected) {

					try {
						tmpIn.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				break;
			}
		}
	}
}
