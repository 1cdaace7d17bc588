package com.dortano.bluetoothle;

/**
 * The GATT operations the service runs for a queued request, at once.
 */
public interface BleGattOps {

	boolean connect(String address);

	boolean discoverServices(String address);

	boolean readCharacteristicNow(String address, BleCharacteristic characteristic);

	boolean writeCharacteristicNow(String address, BleCharacteristic characteristic);

	/**
	 * Turns notification or indication on or off, as the current request asks.
	 */
	boolean setNotificationEnabled(String address, BleCharacteristic characteristic);
}
