/*
 * Pumps the MeterCommand ring buffer to the classic socket. It resets both indices and marks the
 * connection connected. Every 10 ms it writes everything between bufferStart and sendPointer in
 * one call, advancing bufferStart only on a successful write, until connected is cleared.
 */
package com.dortano.classic;

import com.dortano.ble.MeterCommand;

class InputPumpThread extends Thread {

	final ClassicConnection connection;

	InputPumpThread(ClassicConnection connection) {
		this.connection = connection;
	}

	public void run() {

		int start = 0;
		int end = 0;
		MeterCommand.sendPointer = MeterCommand.bufferStart = 0;
		connection.connected = true;
		while (connection.connected) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// Equal indices mean nothing is queued.
			if (MeterCommand.bufferStart != MeterCommand.sendPointer) {

				if (MeterCommand.bufferStart > MeterCommand.sendPointer) {

					start = MeterCommand.bufferStart;
					end = MeterCommand.sendPointer;

					// When the data wraps, the length covers both the tail and the head:
					// bufferStart 9990 and sendPointer 5 give 10000 - 9990 + 5 = 15 bytes, which
					// write splices across the buffer end.
					if (connection.write(MeterCommand.sendBuffer,
							start, 10000 - MeterCommand.bufferStart + end))
						MeterCommand.bufferStart = end;

				} else {
					start = MeterCommand.bufferStart;
					end = MeterCommand.sendPointer;

					if (connection.write(MeterCommand.sendBuffer,
							start, end - MeterCommand.bufferStart))
						MeterCommand.bufferStart = end;
				}

			}
		}
	}
}
