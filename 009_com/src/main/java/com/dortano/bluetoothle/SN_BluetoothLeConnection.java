/*
 * Holds the single app-wide link to one BLE device through a lazily created singleton, with the
 * Context, device address and characteristics kept in static fields. initBleApplicationService
 * binds SN_BluetoothLeService, and connect registers the GATT event receiver and queues a GATT
 * connection. startCom then launches the read and write threads, and disconnect and close undo
 * these steps. Outgoing bytes go through send, which queues a write on the stored write
 * characteristic.
 */
package com.dortano.bluetoothle;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.dortano.ble.ResponseCommand;
import com.dortano.handler.ErrorReporter;
import com.dortano.utils.LogUtil;

@SuppressLint("NewApi")
public class SN_BluetoothLeConnection {
	public final static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	static Context context = null;
	static String deviceAddress = null;

	private Thread readThread, writeThread;
	boolean comRunning = false;
	/**
	 * Static, so they are shared by the singleton and outlive it; only the write one can be set in
	 * this class.
	 */
	private static BleCharacteristic readCharacteristic = null,
			writeCharacteristic = null;

	private static SN_BluetoothLeConnection instance = null;
	boolean connected = false;

	SN_BluetoothLeService service;
	/**
	 * Not assigned in this class; connect and send use it without a null check, while disconnect
	 * skips it when null.
	 */
	BleController ble;

	private final BroadcastReceiver receiver = new GattEventReceiver(this);
	private final ServiceConnection serviceConnection = new BleServiceConnection(
			this);

	private SN_BluetoothLeConnection() {
		readThread = null;
		writeThread = null;

	}

	/**
	 * Each call replaces the static context even when the instance exists; the no-argument variant
	 * leaves context as it was, so this one must run before initBleApplicationService.
	 */
	public static SN_BluetoothLeConnection getBlueToothBleConnection(
			Context context) {
		SN_BluetoothLeConnection.context = context;
		if (instance == null)
			instance = new SN_BluetoothLeConnection();
		return instance;
	}

	public static SN_BluetoothLeConnection getBlueToothBleConnection() {
		if (instance == null)
			instance = new SN_BluetoothLeConnection();
		return instance;
	}

	public BleController getIBle() {
		return ble;
	}

	public boolean initBleApplicationService() {
		Intent i = new Intent(context, SN_BluetoothLeService.class);
		// BIND_AUTO_CREATE creates the service if needed; a false return means the bind failed,
		// which is logged.
		if (context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE)) {

		} else {
			LogUtil.log("SN_BluetoothLeConnection", "connect errer");
			return false;
		}
		return true;
	}

	public void initBleService() {
		// 注册广播接收器
		context.registerReceiver(receiver,
				SN_BluetoothLeService.getIntentFilter());
	}

	public boolean connect(String address) {
		deviceAddress = address;
		// The receiver is registered on every connect; connectGatt's own result is ignored, so
		// true only means the request was passed on.
		initBleService();
		ble.connectGatt(deviceAddress);
		return true;
	}

	/**
	 * Any exception, including no write characteristic set yet, is logged and reported as false; a
	 * write request refused for want of a connection to deviceAddress is reported as false too.
	 */
	final boolean send(byte[] data) {
		try {
			writeCharacteristic.setValue(data);
			return ble.writeCharacteristic(deviceAddress, writeCharacteristic, "");
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public boolean isComRunning() {
		// All four must hold, so communication counts as stopped once either thread is cleared,
		// the flag drops, or ResponseCommand stops.
		return readThread != null && writeThread != null && comRunning
				&& ResponseCommand.isRunning();
	}

	public void startCom() {
		if (isComRunning())
			return;
		// Response processing is prepared first so it is ready before either thread runs.
		ResponseCommand.prepareProcessing();
		readThread = new ReadThread(this);
		readThread.start();
		writeThread = new WriteThread(this);
		writeThread.start();

		ErrorReporter.sendEmpty(4105);
	}

	public void disconnect() {
		// Steps run in a fixed order: stop processing, clear the flag, interrupt and drop both
		// threads, then unregister the receiver and disconnect; the first exception ends the
		// sequence and is only logged.
		try {
			if (ResponseCommand.isRunning()) {
				ResponseCommand.stopProcessing();
			}

			if (comRunning) {
				comRunning = false;
			}
			if (readThread != null) {
				readThread.interrupt();
				readThread = null;
			}
			if (writeThread != null) {
				writeThread.interrupt();
				writeThread = null;
			}
			if (ble != null) {
				context.unregisterReceiver(receiver);
				ble.disconnect(deviceAddress);
			}
			connected = false;
		} catch (Exception ex) {
			LogUtil.log("SN_BluetoothLeConnection", "disconnect:" + ex);
		}
	}

	public void close() {
		if (context != null) {
			connected = false;
			try {
				// Unbinding a service that is not bound throws IllegalArgumentException, which is
				// logged rather than rethrown.
				context.unbindService(serviceConnection);
			} catch (IllegalArgumentException ex) {
				LogUtil.log("SN_BluetoothLeConnection", "close:" + ex);
			}
		}
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setWriteCharacteristic(BleCharacteristic ch) {
		writeCharacteristic = ch;
	}
}
