/*
 * Passes Android's GATT callbacks on to ble.service, which broadcasts them and moves its request
 * queue along through requestProcessed; each report carries the device's address.
 */
package com.dortano.bluetoothle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

/**
 * Hands what Android's GATT reports to the service. A new link has its services discovered; a lost
 * link is closed.
 */
class GattCallbackImpl extends BluetoothGattCallback {

	final GattBleImpl ble;

	GattCallbackImpl(GattBleImpl ble) {
		this.ble = ble;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		String address = gatt.getDevice().getAddress();
		// Only a successful change to connected counts: the service broadcasts it and completes a
		// pending CONNECT_GATT, and service discovery starts after that.
		if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
			ble.service.bleGattConnected(address);
			ble.discoverServices(address);
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			ble.disconnect(address);
			ble.service.bleGattDisconnected(address);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		// A failed discovery sends nothing, so no subscription follows.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			ble.service.bleServiceDiscovered(gatt.getDevice().getAddress());
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		ble.service.bleCharacteristicChanged(gatt.getDevice().getAddress(), characteristic.getUuid(),
				characteristic.getValue());
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		String address = gatt.getDevice().getAddress();
		if (status == BluetoothGatt.GATT_SUCCESS) {
			ble.service.bleCharacteristicChanged(address, characteristic.getUuid(), characteristic.getValue());
		}
		// The read request is ended whatever the status, so a failed read does not hold the queue;
		// the value is broadcast only on success.
		ble.service.requestProcessed(address, BleOperation.READ_CHARACTERISTIC, status == BluetoothGatt.GATT_SUCCESS);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		ble.service.requestProcessed(gatt.getDevice().getAddress(), BleOperation.WRITE_CHARACTERISTIC,
				status == BluetoothGatt.GATT_SUCCESS);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		// A descriptor write names no operation, so the current request's own operation is passed,
		// which lets requestProcessed accept it for a notification, indication or stop request
		// alike.
		BleRequest current = ble.service.getCurrentRequest();
		if (current != null) {
			ble.service.requestProcessed(gatt.getDevice().getAddress(), current.operation,
					status == BluetoothGatt.GATT_SUCCESS);
		}
	}
}
