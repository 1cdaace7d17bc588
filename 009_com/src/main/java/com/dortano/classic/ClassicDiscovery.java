/*
 * Registers one DiscoveryReceiver for device-found and discovery start and finish broadcasts, from
 * start until stop.
 */
package com.dortano.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Listens to the adapter's classic discovery while started; the caller starts and cancels the
 * discovery itself.
 */
public class ClassicDiscovery {
	private final Context context;
	private final DiscoveryReceiver receiver = new DiscoveryReceiver(this);
	/**
	 * Guards both calls, so a repeated start does not register twice and stop before start does
	 * not call unregisterReceiver, which throws for a receiver not registered.
	 */
	private boolean registered = false;

	public ClassicDiscovery(Context context) {
		this.context = context;
	}

	public void start() {
		if (!registered) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(receiver, filter);
			registered = true;
		}
	}

	public void stop() {
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
	}
}
