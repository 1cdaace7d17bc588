/*
 * Handles the link and bond broadcasts registered by ClassicConnection. It logs link-connected and
 * disconnect-request events, sends code 4104 when a link drops, and logs the new state when
 * bonding changes.
 */
package com.dortano.classic;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortano.handler.ErrorReporter;
import com.dortano.utils.LogUtil;

class ConnectionReceiver extends BroadcastReceiver {

	final ClassicConnection connection;

	ConnectionReceiver(ClassicConnection connection) {
		this.connection = connection;
	}
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			LogUtil.log("SN_BluetoothConnection", "ACTION_ACL_CONNECTED");
		}else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
			
			LogUtil.log("SN_BluetoothConnection", "ACTION_ACL_DISCONNECT_REQUESTED");
			
		}else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			LogUtil.log("SN_BluetoothConnection", "ACTION_ACL_DISCONNECTED");
			// The intent's device is not compared with connection.device, so a dropped link to any
			// device sends 4104.
			ErrorReporter.sendEmpty(4104);
			
		}else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			// The bond state is read from the device object carried in EXTRA_DEVICE, not from the
			// bond-state extra.
			BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			LogUtil.log("SN_BluetoothConnection", "ACTION_BOND_STATE_CHANGED:"+ dev.getBondState());
			if (dev.getBondState() == BluetoothDevice.BOND_BONDED) {
			}
		}
	}
}
