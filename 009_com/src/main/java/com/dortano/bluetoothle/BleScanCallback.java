/*
 * Filters BLE scan results through DeviceState.matchDeviceName and sends each match to
 * ErrorReporter under code 4099. Each match goes as a BlueToothInfo carrying the device, its
 * signal strength, name and type.
 */
package com.dortano.bluetoothle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dortano.d.DeviceState;
import com.dortano.domain.BlueToothInfo;
import com.dortano.handler.ErrorReporter;
import com.dortano.utils.LogUtil;

class BleScanCallback implements BluetoothAdapter.LeScanCallback {

	final BleScanner scanner;

	BleScanCallback(BleScanner scanner) {
		this.scanner = scanner;
	}

	public void onLeScan(BluetoothDevice device, int rssi, byte[] im) {

		if (DeviceState.matchDeviceName(device, rssi)) {
			LogUtil.log("SN_BluetoothLeScan", "BLE:" + device.getName() + "\n"
					+ device.getAddress() + device.getType()
					+ "bound status" + device.getBondState());
			BlueToothInfo info = new BlueToothInfo();
			info.setDevice(device);
			info.setRssi(rssi);
			// A device with no advertised name is stored as a single space, so the name set on the
			// info is never null.
			if (device.getName() == null) {
				info.setName(" ");
			} else {
				info.setName(device.getName());
			}
			info.setType(device.getType());

			ErrorReporter.sendSerializable(4099, info);
		}
	}
}
