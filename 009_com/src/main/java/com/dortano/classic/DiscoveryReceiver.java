package com.dortano.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortano.d.DeviceState;
import com.dortano.domain.BlueToothInfo;
import com.dortano.handler.ErrorReporter;

/**
 * Classic discovery broadcasts are mapped to the same events the BLE scanner uses: 4097 start,
 * 4099 device, 4100 finish.
 */
class DiscoveryReceiver extends BroadcastReceiver {

	final ClassicDiscovery scanner;

	DiscoveryReceiver(ClassicDiscovery scanner) {
		this.scanner = scanner;
	}

	public void onReceive(Context context, Intent intent) {

		// When discovery finds a device
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// Get the BluetoothDevice object from the Intent
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Get the "RSSI" to get the signal strength as integer,
			// but should
			// be displayed in "dBm" units
			short rssi = intent.getExtras().getShort(
					BluetoothDevice.EXTRA_RSSI);

			if (DeviceState.matchDeviceName(device, rssi)) {
				BlueToothInfo info = new BlueToothInfo();
				info.setDevice(device);
				info.setRssi(rssi);
				// A null name becomes a single space, as in the BLE path. The device type is not
				// set here.
				if (device.getName() == null) {
					info.setName(" ");
				} else {
					info.setName(device.getName());
				}

				ErrorReporter.sendSerializable(4099, info);
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			ErrorReporter.sendEmpty(4097);
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			ErrorReporter.sendEmpty(4100);
		}
	}
}
