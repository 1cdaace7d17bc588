package com.dortano.bluetoothle;

import java.util.ArrayList;

/**
 * What the connection and the protocols ask of the BLE stack. Reads, writes and subscriptions are
 * queued in the service and run one at a time.
 */
public interface BleController {

	boolean isEnabled();

	boolean connectGatt(String address);

	void disconnect(String address);

	ArrayList<BleService> getServices(String address);

	boolean readCharacteristic(String address, BleCharacteristic characteristic);

	boolean writeCharacteristic(String address, BleCharacteristic characteristic, String value);

	boolean enableNotification(String address, BleCharacteristic characteristic);

	boolean enableIndication(String address, BleCharacteristic characteristic);
}
