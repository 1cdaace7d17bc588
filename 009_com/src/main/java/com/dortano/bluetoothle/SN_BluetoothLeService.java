package com.dortano.bluetoothle;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Bound service that runs the SDK's GATT work: requests are queued and run one at a time, each
 * watched for a timeout, and what the stack reports is broadcast (see getIntentFilter) to the
 * connection. The host app declares it in its manifest, with the AccessKey and SecretKey
 * meta-data that initSDK reads.
 */
public class SN_BluetoothLeService extends Service {
	/**
	 * Client Characteristic Configuration descriptor, written to turn notification on or off.
	 */
	public static final UUID DESC_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final String BLE_NOT_SUPPORTED = "com.dortano.bluetoothle.not_supported";
	public static final String BLE_NO_BT_ADAPTER = "com.dortano.bluetoothle.no_bt_adapter";
	public static final String BLE_GATT_CONNECTED = "com.dortano.bluetoothle.gatt_connected";
	public static final String BLE_GATT_DISCONNECTED = "com.dortano.bluetoothle.gatt_disconnected";
	public static final String BLE_SERVICE_DISCOVERED = "com.dortano.bluetoothle.service_discovered";
	public static final String BLE_CHARACTERISTIC_CHANGED = "com.dortano.bluetoothle.characteristic_changed";
	public static final String BLE_REQUEST_FAILED = "com.dortano.bluetoothle.request_failed";

	public static final String EXTRA_ADDR = "ADDRESS";
	public static final String EXTRA_UUID = "UUID";
	public static final String EXTRA_VALUE = "VALUE";
	public static final String EXTRA_REQUEST = "REQUEST";
	public static final String EXTRA_REASON = "REASON";

	private final IBinder binder = new BleBinder(this);
	private final Queue<BleRequest> requestQueue = new LinkedList<BleRequest>();
	private Thread monitorThread = null;

	BleController gattBle = null;
	/**
	 * The request being run; null when the queue may start the next.
	 */
	volatile BleRequest request = null;
	volatile int timeoutCount = 0;
	volatile boolean running = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// The phone's own BLE stack is used where it has one; otherwise the vendor's GATT profile.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			gattBle = new GattBleImpl(this);
		} else {
			gattBle = new ProfileBleImpl(this);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}

	public BleController getBle() {
		return gattBle;
	}

	public BleRequest getCurrentRequest() {
		return request;
	}

	public static IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BLE_NOT_SUPPORTED);
		filter.addAction(BLE_NO_BT_ADAPTER);
		filter.addAction(BLE_GATT_CONNECTED);
		filter.addAction(BLE_GATT_DISCONNECTED);
		filter.addAction(BLE_SERVICE_DISCOVERED);
		filter.addAction(BLE_CHARACTERISTIC_CHANGED);
		filter.addAction(BLE_REQUEST_FAILED);
		return filter;
	}

	void bleNotSupported() {
		sendBroadcast(new Intent(BLE_NOT_SUPPORTED));
	}

	void bluetoothNotAvailable() {
		sendBroadcast(new Intent(BLE_NO_BT_ADAPTER));
	}

	void logMessage(String msg) {
		Log.d("blelib", msg);
	}

	void bleGattConnected(String address) {
		sendBroadcast(new Intent(BLE_GATT_CONNECTED).putExtra(EXTRA_ADDR, address));
		requestProcessed(address, BleOperation.CONNECT_GATT, true);
	}

	void bleGattDisconnected(String address) {
		sendBroadcast(new Intent(BLE_GATT_DISCONNECTED).putExtra(EXTRA_ADDR, address));
		requestProcessed(address, BleOperation.CONNECT_GATT, false);
	}

	void bleServiceDiscovered(String address) {
		sendBroadcast(new Intent(BLE_SERVICE_DISCOVERED).putExtra(EXTRA_ADDR, address));
	}

	void bleCharacteristicChanged(String address, UUID uuid, byte[] value) {
		sendBroadcast(new Intent(BLE_CHARACTERISTIC_CHANGED).putExtra(EXTRA_ADDR, address)
				.putExtra(EXTRA_UUID, uuid.toString()).putExtra(EXTRA_VALUE, value));
	}

	void reportRequestStatus(String address, BleOperation operation, RequestStatus status) {
		sendBroadcast(new Intent(BLE_REQUEST_FAILED).putExtra(EXTRA_ADDR, address)
				.putExtra(EXTRA_REQUEST, operation).putExtra(EXTRA_REASON, status));
	}

	void addBleRequest(BleRequest bleRequest) {
		synchronized (requestQueue) {
			requestQueue.add(bleRequest);
		}
		processNextRequest();
	}

	/**
	 * Starts the next queued request unless one is running. A request that cannot start is
	 * reported as failed and the queue moves on.
	 */
	void processNextRequest() {
		synchronized (requestQueue) {
			if (request != null || requestQueue.isEmpty()) {
				return;
			}
			request = requestQueue.remove();
		}
		timeoutCount = 0;
		if (monitorThread == null || !monitorThread.isAlive()) {
			running = true;
			monitorThread = new Thread(new BleMonitorTask(this), "th-ble-monitor");
			monitorThread.start();
		}
		BleGattOps ops = (BleGattOps) gattBle;
		BleRequest current = request;
		logMessage("-processrequest type " + current.operation + " address " + current.address);
		boolean started;
		switch (current.operation) {
		case CONNECT_GATT:
			started = ops.connect(current.address);
			break;
		case READ_CHARACTERISTIC:
			started = ops.readCharacteristicNow(current.address, current.characteristic);
			break;
		case WRITE_CHARACTERISTIC:
			started = ops.writeCharacteristicNow(current.address, current.characteristic);
			break;
		default:
			started = ops.setNotificationEnabled(current.address, current.characteristic);
			break;
		}
		if (!started) {
			reportRequestStatus(current.address, current.operation, RequestStatus.FAILED);
			new Thread(new RequestResetTask(this), "th-ble").start();
		}
	}

	/**
	 * The stack finished an operation; if it is the current request's, the queue moves on.
	 */
	void requestProcessed(String address, BleOperation operation, boolean success) {
		BleRequest current = request;
		if (current == null || current.operation != operation) {
			return;
		}
		if (!success) {
			reportRequestStatus(address, operation, RequestStatus.FAILED);
		}
		new Thread(new RequestClearTask(this), "th-ble").start();
	}
}
