/*
 * Drives BLE links through the platform BluetoothGatt API and keeps one BluetoothGatt per device
 * address in the gatts map. Reads, writes, notification and indication setup, and GATT connection
 * are not run directly. They are wrapped in a BleRequest and handed to the owning
 * SN_BluetoothLeService through addBleRequest. The Now methods and setNotificationEnabled make the
 * actual GATT call for a request the service is already handling. Except connectGatt, every
 * per-address method needs a BluetoothGatt stored by connect; without one it returns false or
 * null, or does nothing.
 */
package com.dortano.bluetoothle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class GattBleImpl implements BleController, BleGattOps {
	SN_BluetoothLeService service;

	private BluetoothAdapter adapter;
	private Map<String, BluetoothGatt> gatts;
	/**
	 * One scan callback and one GATT callback serve every connection, and each is built around
	 * this instance.
	 */
	private LeScanCallback scanCallback = new ScanCallbackImpl(this);
	private BluetoothGattCallback gattCallback = new GattCallbackImpl(this);

	/**
	 * If the device lacks the BLE feature, the service is told and the constructor returns early,
	 * leaving adapter and gatts null; a null adapter is only reported, and gatts is still created.
	 */
	public GattBleImpl(SN_BluetoothLeService service) {
		this.service = service;
		if (!service.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			this.service.bleNotSupported();
			return;
		}

		BluetoothManager manager = (BluetoothManager) service
				.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager.getAdapter();
		if (adapter == null) {
			this.service.bluetoothNotAvailable();
		}

		gatts = new HashMap<String, BluetoothGatt>();
	}

	@Override
	public boolean isEnabled() {
		return adapter != null ? adapter.isEnabled() : false;
	}

	@Override
	public boolean connect(String address) {
		// getRemoteDevice runs before the map is touched and throws IllegalArgumentException for
		// an address string it cannot parse.
		BluetoothDevice device = adapter.getRemoteDevice(address);

		// Closing any earlier BluetoothGatt for this address first keeps one live client per
		// device; autoConnect false makes the new one a direct connection attempt.
		disconnect(address);
		BluetoothGatt gatt = device.connectGatt(service, false, gattCallback);
		// On a null return the address is left with no entry, because the old one was already
		// removed.
		if (gatt == null) {
			return false;
		}

		gatts.put(address, gatt);
		return true;
	}

	@Override
	public void disconnect(String address) {
		// The entry is removed before disconnect and close, so later lookups see the address as
		// not connected.
		if (gatts.containsKey(address)) {
			BluetoothGatt gatt = gatts.remove(address);
			if (gatt != null) {
				gatt.disconnect();
				gatt.close();
			}
		}
	}

	@Override
	public ArrayList<BleService> getServices(String address) {
		BluetoothGatt gatt = gatts.get(address);
		// Null rather than an empty list signals that nothing is stored for the address; the list
		// reflects the services found by the last discovery.
		if (gatt == null) {
			return null;
		}

		ArrayList<BleService> services = new ArrayList<BleService>();
		for (BluetoothGattService s : gatt.getServices()) {
			services.add(new BleService(s));
		}

		return services;
	}

	@Override
	public boolean readCharacteristic(String address,
			BleCharacteristic characteristic) {
		BluetoothGatt gatt = gatts.get(address);
		if (gatt == null || characteristic == null) {
			return false;
		}

		// The request carries the address of the stored BluetoothGatt's device, and true only
		// means it was queued, not that the read happened.
		service.addBleRequest(new BleRequest(BleOperation.READ_CHARACTERISTIC, gatt
				.getDevice().getAddress(), characteristic));
		return true;
	}

	@Override
	public boolean readCharacteristicNow(String address,
			BleCharacteristic characteristic) {
		BluetoothGatt gatt = gatts.get(address);
		if (gatt == null) {
			return false;
		}

		// A null characteristic is not checked here, unlike the queued read; the platform's result
		// tells whether the read was started.
		return gatt.readCharacteristic(characteristic.getGattCharacteristic());
	}

	@Override
	public boolean discoverServices(String address) {
		BluetoothGatt gatt = gatts.get(address);
		if (gatt == null) {
			return false;
		}

		// If discovery cannot start, the connection is dropped entirely, so the caller must
		// connect again before retrying.
		boolean succeed = gatt.discoverServices();
		if (!succeed) {
			disconnect(address);
		}

		return succeed;
	}

	@Override
	public boolean enableNotification(String address,
			BleCharacteristic characteristic) {
		BluetoothGatt gatt = gatts.get(address);
		if (gatt == null || characteristic == null) {
			return false;
		}

		service.addBleRequest(new BleRequest(BleOperation.CHARACTERISTIC_NOTIFICATION, gatt
				.getDevice().getAddress(), characteristic));
		return true;
	}

	@Override
	public boolean enableIndication(String address,
			BleCharacteristic characteristic) {
		BluetoothGatt gatt = gatts.get(address);
		if (gatt == null || characteristic == null) {
			return false;
		}

		service.addBleRequest(new BleRequest(BleOperation.CHARACTERISTIC_INDICATION, gatt
				.getDevice().getAddress(), characteristic));
		return true;
	}

	@Override
	public boolean setNotificationEnabled(String address,
			BleCharacteristic characteristic) {
		// The service's current request decides what is written, so this must run while the
		// matching notification, indication or stop request is current. For
		// CHARACTERISTIC_INDICATION, enable is true and ENABLE_INDICATION_VALUE is written; for
		// CHARACTERISTIC_STOP_NOTIFICATION, enable is false and DISABLE_NOTIFICATION_VALUE is
		// written.
		BleRequest request = service.getCurrentRequest();

		BluetoothGatt gatt = gatts.get(address);
		if (gatt == null || characteristic == null) {
			return false;
		}

		boolean enable = request.operation == BleOperation.CHARACTERISTIC_STOP_NOTIFICATION ? false
				: true;
		BluetoothGattCharacteristic bgc = characteristic.getGattCharacteristic();
		// Local notification routing is set first; the remote side is then told through the CCC
		// descriptor, and a missing descriptor ends with false.
		if (!gatt.setCharacteristicNotification(bgc, enable))
			return false;

		BluetoothGattDescriptor descriptor = bgc
				.getDescriptor(SN_BluetoothLeService.DESC_CCC);
		if (descriptor == null) {
			return false;
		}

		byte[] value = null;
		if (request.operation == BleOperation.CHARACTERISTIC_NOTIFICATION)
			value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
		else if (request.operation == BleOperation.CHARACTERISTIC_INDICATION)
			value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
		else
			value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

		if (!descriptor.setValue(value))
			return false;

		// True only means the descriptor write was started; its outcome arrives through the shared
		// BluetoothGattCallback.
		return gatt.writeDescriptor(descriptor);
	}

	@Override
	public boolean writeCharacteristic(String address,
			BleCharacteristic characteristic, String value) {
		BluetoothGatt gatt = gatts.get(address);
		if (gatt == null || characteristic == null) {
			return false;
		}

		// The value string travels inside the request, while writeCharacteristicNow later writes
		// whatever value the characteristic itself holds.
		service.addBleRequest(new BleRequest(BleOperation.WRITE_CHARACTERISTIC, gatt
				.getDevice().getAddress(), characteristic, value));
		return true;
	}

	@Override
	public boolean writeCharacteristicNow(String address,
			BleCharacteristic characteristic) {
		BluetoothGatt gatt = gatts.get(address);
		if (gatt == null) {
			return false;
		}

		return gatt.writeCharacteristic(characteristic.getGattCharacteristic());
	}

	@Override
	public boolean connectGatt(String address) {
		BluetoothGatt gatt = gatts.get(address);
		// A stored connection with an empty service list gets false and nothing is queued; with no
		// stored connection, or one whose services are known, CONNECT_GATT is queued.
		if (gatt != null && gatt.getServices().size() == 0) {
			return false;
		}

		service.addBleRequest(new BleRequest(BleOperation.CONNECT_GATT, address));
		return true;
	}
}
