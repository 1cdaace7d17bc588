package com.dortano.bluetoothle;

/**
 * The kinds of GATT request the service queues.
 */
public enum BleOperation {
	CONNECT_GATT,
	READ_CHARACTERISTIC,
	WRITE_CHARACTERISTIC,
	CHARACTERISTIC_NOTIFICATION,
	CHARACTERISTIC_INDICATION,
	CHARACTERISTIC_STOP_NOTIFICATION
}
