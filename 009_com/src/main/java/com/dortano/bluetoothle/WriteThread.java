/*
 * Drains the shared MeterCommand ring buffer over BLE in packets of at most 20 bytes. Every 10 ms
 * it compares bufferStart, the next byte to send, with sendPointer, the end of queued data, and
 * copies the next chunk. bufferStart advances only when connection.send returns true, so a failed
 * packet is sent again on the next pass. The loop runs until comRunning is cleared.
 */
package com.dortano.bluetoothle;

import com.dortano.ble.MeterCommand;

class WriteThread extends Thread {

	final SN_BluetoothLeConnection connection;

	WriteThread(SN_BluetoothLeConnection connection) {
		this.connection = connection;
	}

	public void run() {
		int start = 0;
		int end = 0;
		// Setting both indices to 0 empties the queue, so anything queued before this thread
		// started is dropped.
		MeterCommand.sendPointer = MeterCommand.bufferStart = 0;
		connection.comRunning = true;
		while (connection.comRunning) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {

			}

				// Equal indices mean nothing is queued, so the pass does nothing.
				if (MeterCommand.bufferStart != MeterCommand.sendPointer) {

					// send at most 20 bytes per packet, wrapping at the end of the buffer
					if (MeterCommand.bufferStart > MeterCommand.sendPointer) {
						// Example: bufferStart 9990 leaves 10 bytes before the end. They go in one
						// 10-byte packet, and on success bufferStart wraps to 0 because end is 0.
						if (10000 - MeterCommand.bufferStart < 20) {

							start = MeterCommand.bufferStart;
							end = 0;
							byte[] data = new byte[10000 - MeterCommand.bufferStart];
							System.arraycopy(MeterCommand.sendBuffer,
									MeterCommand.bufferStart, data, 0, data.length);
							if (connection.send(data))
								MeterCommand.bufferStart = end;

						} else {
							start = MeterCommand.bufferStart;
							end = MeterCommand.bufferStart + 20;
							byte[] data = new byte[20];
							System.arraycopy(MeterCommand.sendBuffer,
									MeterCommand.bufferStart, data, 0, data.length);
							if (connection.send(data))
								MeterCommand.bufferStart = end;

						}
					} else {
						// Example without wrap: bufferStart 0 and sendPointer 35 send 20 bytes,
						// moving bufferStart to 20. The next pass sends 15 bytes, moving it to 35,
						// and the queue is empty.
						if (MeterCommand.sendPointer - MeterCommand.bufferStart < 20) {
							start = MeterCommand.bufferStart;
							end = MeterCommand.sendPointer;

							byte[] data = new byte[MeterCommand.sendPointer
									- MeterCommand.bufferStart];
							System.arraycopy(MeterCommand.sendBuffer,
									MeterCommand.bufferStart, data, 0, data.length);
							if (connection.send(data))
								MeterCommand.bufferStart = end;
						} else {
							start = MeterCommand.bufferStart;
							end = MeterCommand.bufferStart + 20;

							byte[] data = new byte[20];
							System.arraycopy(MeterCommand.sendBuffer,
									MeterCommand.bufferStart, data, 0, data.length);
							if (connection.send(data))
								MeterCommand.bufferStart = end;
						}
					}

				}
		}
	}
}
