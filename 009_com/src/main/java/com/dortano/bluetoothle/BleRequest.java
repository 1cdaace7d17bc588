/*
 * Immutable record of one queued GATT request, made once and then read by the service's queue.
 */
package com.dortano.bluetoothle;

/**
 * One queued GATT request: what to do, on which device, and on which characteristic.
 */
public class BleRequest {
	public final BleOperation operation;
	public final String address;
	public final BleCharacteristic characteristic;
	public final String value;

	/**
	 * Requests such as CONNECT_GATT need only the device address, so characteristic and value are
	 * null.
	 */
	public BleRequest(BleOperation operation, String address) {
		this(operation, address, null, null);
	}

	public BleRequest(BleOperation operation, String address, BleCharacteristic characteristic) {
		this(operation, address, characteristic, null);
	}

	public BleRequest(BleOperation operation, String address, BleCharacteristic characteristic, String value) {
		this.operation = operation;
		this.address = address;
		this.characteristic = characteristic;
		this.value = value;
	}
}
