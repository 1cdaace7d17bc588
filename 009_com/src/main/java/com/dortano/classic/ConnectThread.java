/*
 * Opens the RFCOMM socket to connection.device in the background and reports the result. On newer
 * platforms it uses an insecure socket with a UUID chosen by protocol version; otherwise it uses a
 * secure socket to the serial port UUID. It stores the socket on the connection before connecting,
 * then sends 4102 on success or 4101 on any exception.
 */
package com.dortano.classic;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.dortano.d.AppKeys;
import com.dortano.handler.ErrorReporter;
import com.dortano.protocols.ProtocolVersion;
import com.dortano.utils.LogUtil;

import java.util.UUID;

@SuppressLint("NewApi")
class ConnectThread extends Thread {

	final ClassicConnection connection;
	ConnectThread(ClassicConnection connection) {
		this.connection = connection;
	}

	public void run() {

		try {
			LogUtil.log("SN_BluetoothConnection", "connectThread.run");
			// Get the BluetoothSocket for a connection with the
			// given BluetoothDevice

			BluetoothSocket tmp = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				UUID uuid = UUID
						.fromString("e5b152ed-6b46-09e9-4678-665e9a972cbc");
				// Protocol WL_1 uses the standard serial port UUID; every other version keeps the
				// fixed UUID above.
				if (AppKeys.protocolVersion == ProtocolVersion.WL_1)
					uuid = UUID
							.fromString("00001101-0000-1000-8000-00805F9B34FB");

				tmp = connection.device
						.createInsecureRfcommSocketToServiceRecord(uuid);

			} else
				tmp = connection.device.createRfcommSocketToServiceRecord(connection.SPP_UUID);

			LogUtil.log("SN_BluetoothConnection", "connectThread.run connect");
			// The socket is stored before connect, so ShutdownThread can close it while connect is
			// still in progress. After a failure the socket stays in connection.socket.
			connection.socket = tmp;
			// Make a connection to the BluetoothSocket
			connection.socket.connect();
			ErrorReporter.sendEmpty(4102);
		} catch (Exception e2) {
			LogUtil.log("SN_BluetoothConnection",
					"connectThread.run Exception:" + e2);

			ErrorReporter.sendEmpty(4101);
		}

	}
}
