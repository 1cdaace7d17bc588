/*
 * Receives the BLE service binding. On connect it casts the binder to BleBinder, stores the
 * service and its Ble object on the owning SN_BluetoothLeConnection, and shows a toast. On
 * disconnect it clears only the service reference.
 */
package com.dortano.bluetoothle;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dortano.utils.LogUtil;
import com.dortano.utils.MessageToast;

class BleServiceConnection implements ServiceConnection {

	final SN_BluetoothLeConnection connection;

	BleServiceConnection(SN_BluetoothLeConnection connection) {
		this.connection = connection;
	}


	@Override
	public void onServiceConnected(ComponentName componentName,
			IBinder iBinder) {

		// Any exception, such as a binder that is not a BleBinder, is swallowed, leaving service
		// and ble set as far as the code got.
		try {
			connection.service = ((BleBinder) iBinder).getService();
			connection.ble = connection.service.getBle();
			if (connection.ble != null) {
				if (!connection.ble.isEnabled()) {
				}
			}

			MessageToast.getInstance();
			MessageToast.show(SN_BluetoothLeConnection.context,
					"SN_BluetoothLeConnection onServiceConnected");
		} catch (Exception e) {
			// ignored
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {

		// ble keeps its old value here; only service is cleared.
		connection.service = null;
		LogUtil.log("SN_BluetoothLeConnection", "onServiceDisconnected");
	}

}
