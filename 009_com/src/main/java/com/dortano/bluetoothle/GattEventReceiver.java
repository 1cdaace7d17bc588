package com.dortano.bluetoothle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortano.ble.ResponseCommand;
import com.dortano.d.AppKeys;
import com.dortano.handler.ErrorReporter;
import com.dortano.protocols.ProtocolManager;
import com.dortano.utils.LogUtil;

/**
 * Turns the service's broadcasts into the connection's work: a GATT link stops the connect
 * timeout (4108), discovered services are subscribed by the protocol, received bytes go to the
 * meter parser, and a lost link (4104) or a failed connect (4101) goes to the handler.
 */
class GattEventReceiver extends BroadcastReceiver {

	final SN_BluetoothLeConnection connection;

	GattEventReceiver(SN_BluetoothLeConnection connection) {
		this.connection = connection;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (SN_BluetoothLeService.BLE_GATT_CONNECTED.equals(action)) {
			connection.connected = true;
			ErrorReporter.sendEmpty(4108);
		} else if (SN_BluetoothLeService.BLE_GATT_DISCONNECTED.equals(action)) {
			connection.connected = false;
			ErrorReporter.sendEmpty(4104);
		} else if (SN_BluetoothLeService.BLE_SERVICE_DISCOVERED.equals(action)) {
			ProtocolManager manager = ProtocolManager.getInstance(AppKeys.protocolVersion);
			ProtocolManager.setVersion(AppKeys.protocolVersion);
			manager.subscribeCharacteristics();
		} else if (SN_BluetoothLeService.BLE_CHARACTERISTIC_CHANGED.equals(action)) {
			byte[] value = intent.getByteArrayExtra(SN_BluetoothLeService.EXTRA_VALUE);
			if (value != null) {
				ResponseCommand.receive(value, value.length, intent.getStringExtra(SN_BluetoothLeService.EXTRA_UUID));
			}
		} else if (SN_BluetoothLeService.BLE_REQUEST_FAILED.equals(action)) {
			Object operation = intent.getSerializableExtra(SN_BluetoothLeService.EXTRA_REQUEST);
			LogUtil.log("SN_BluetoothLeConnection", "request " + operation + " failed: "
					+ intent.getSerializableExtra(SN_BluetoothLeService.EXTRA_REASON));
			if (operation == BleOperation.CONNECT_GATT && !connection.connected) {
				ErrorReporter.sendEmpty(4101);
			}
		} else {
			LogUtil.log("SN_BluetoothLeConnection", action);
		}
	}
}
