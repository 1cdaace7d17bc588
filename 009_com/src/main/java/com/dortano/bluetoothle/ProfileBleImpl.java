/*
 * Offers the same controller and GATT operations as GattBleImpl but forwards calls to the profile
 * object instead of the platform BluetoothGatt API. Reads, writes, notification and indication
 * setup and GATT connection are queued on the owning SN_BluetoothLeService as BleRequests. They
 * always report true and never check for a connection. Apart from isEnabled, the remaining calls
 * pass the BluetoothDevice for the address, or the characteristic's profile counterpart, to
 * profile and return its result.
 */
package com.dortano.bluetoothle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile.ServiceListener;

import java.util.ArrayList;
import java.util.List;

public class ProfileBleImpl implements BleController, BleGattOps {
	SN_BluetoothLeService service;
	/**
	 * Package-visible and assigned nowhere in this class, so every method that calls it needs it
	 * set before running.
	 */
	com.c.a.a.a.a.a profile;

	private BluetoothAdapter adapter;
	final com.c.a.a.a.a.c profileCallback = new ProfileCallbackImpl(this);
	private final ServiceListener profileListener = new ProfileServiceListener(this);

	public ProfileBleImpl(SN_BluetoothLeService service) {

		this.service = service;

		adapter = BluetoothAdapter.getDefaultAdapter();
		// With no default adapter the service is told, and the constructor returns before
		// profileListener is registered.
		if (adapter == null) {
			this.service.bluetoothNotAvailable();
			return;
		}

		com.c.a.a.a.a.b.a(this.service, profileListener, 7);
	}

	@Override
	public boolean isEnabled() {
		return adapter != null ? adapter.isEnabled() : false;
	}

	@Override
	public boolean connect(String address) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		return profile.a(device, false);
	}

	@Override
	public void disconnect(String address) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		profile.a(device);
	}

	@Override
	public ArrayList<BleService> getServices(String address) {
		ArrayList<BleService> services = new ArrayList<BleService>();

		BluetoothDevice device = adapter.getRemoteDevice(address);
		// Each element is cast and wrapped in a BleService; a new list is returned, so the result
		// may be empty but never null.
		for (com.c.a.a.a.a.h s : (List<com.c.a.a.a.a.h>) profile.c(device)) {
			services.add(new BleService(s));
		}

		return services;
	}

	@Override
	public boolean readCharacteristic(String address,
			BleCharacteristic characteristic) {
		service.addBleRequest(new BleRequest(BleOperation.READ_CHARACTERISTIC, address,
				characteristic));
		return true;
	}

	@Override
	public boolean discoverServices(String address) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		return profile.b(device);
	}

	@Override
	public boolean readCharacteristicNow(String address,
			BleCharacteristic characteristic) {
		// No null or connection check is made, so a null characteristic throws here.
		return profile.a(characteristic.getProfileCharacteristic());
	}

	@Override
	public boolean enableNotification(String address,
			BleCharacteristic characteristic) {
		service.addBleRequest(new BleRequest(BleOperation.CHARACTERISTIC_NOTIFICATION,
				address, characteristic));
		return true;
	}

	@Override
	public boolean setNotificationEnabled(String address,
			BleCharacteristic characteristic) {
		com.c.a.a.a.a.d pc = characteristic.getProfileCharacteristic();
		// The current request's operation is not consulted: true is always passed, and the CCC
		// descriptor is handed on without a value being chosen here.
		if (!profile.a(pc, true))
			return false;

		com.c.a.a.a.a.e descriptor = pc.a(SN_BluetoothLeService.DESC_CCC);
		if (descriptor == null)
			return false;

		return profile.a(descriptor);
	}

	@Override
	public boolean writeCharacteristic(String address,
			BleCharacteristic characteristic, String value) {
		service.addBleRequest(new BleRequest(BleOperation.WRITE_CHARACTERISTIC, address,
				characteristic));
		return true;
	}

	@Override
	public boolean writeCharacteristicNow(String address,
			BleCharacteristic characteristic) {
		return profile.b(characteristic.getProfileCharacteristic());
	}

	@Override
	public boolean connectGatt(String address) {
		service.addBleRequest(new BleRequest(BleOperation.CONNECT_GATT, address));
		return true;
	}

	@Override
	public boolean enableIndication(String address,
			BleCharacteristic characteristic) {
		service.addBleRequest(new BleRequest(BleOperation.CHARACTERISTIC_INDICATION,
				address, characteristic));
		return true;
	}
}
