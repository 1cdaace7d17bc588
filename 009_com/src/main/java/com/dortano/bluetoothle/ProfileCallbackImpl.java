/*
 * Passes the vendor profile's callbacks on to ble.service by device address, in the same way; its
 * a and b overloads differ only in their parameters.
 */
package com.dortano.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/**
 * Hands what the vendor's GATT profile reports to the service, as GattCallbackImpl does for
 * Android's.
 */
class ProfileCallbackImpl extends com.c.a.a.a.a.c {

	final ProfileBleImpl ble;

	ProfileCallbackImpl(ProfileBleImpl ble) {
		this.ble = ble;
	}

	@Override
	public void a(BluetoothDevice device, int status, int newState) {
		if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
			ble.service.bleGattConnected(device.getAddress());
			ble.discoverServices(device.getAddress());
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// Unlike the GATT callback, a lost link only reaches the service; nothing is
			// disconnected here.
			ble.service.bleGattDisconnected(device.getAddress());
		}
	}

	@Override
	public void a(BluetoothDevice device, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			ble.service.bleServiceDiscovered(device.getAddress());
		}
	}

	@Override
	public void a(com.c.a.a.a.a.d characteristic, BluetoothDevice device) {
		// By bleCharacteristicChanged's parameters, characteristic.a() gives the UUID and b() the
		// value bytes.
		ble.service.bleCharacteristicChanged(device.getAddress(), characteristic.a(), characteristic.b());
	}

	@Override
	public void b(com.c.a.a.a.a.d characteristic, BluetoothDevice device, int status) {
		// Ends a pending write request, failed unless status is GATT_SUCCESS.
		ble.service.requestProcessed(device.getAddress(), BleOperation.WRITE_CHARACTERISTIC,
				status == BluetoothGatt.GATT_SUCCESS);
	}

	@Override
	public void a(com.c.a.a.a.a.e descriptor, BluetoothDevice device, int status) {
		// As with GATT, the current request's operation is passed for the descriptor write.
		BleRequest current = ble.service.getCurrentRequest();
		if (current != null) {
			ble.service.requestProcessed(device.getAddress(), current.operation, status == BluetoothGatt.GATT_SUCCESS);
		}
	}
}
