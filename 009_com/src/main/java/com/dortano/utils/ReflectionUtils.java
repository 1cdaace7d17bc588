/*
 * Pairs a Bluetooth device through reflection. The named method is looked up on cls and run on
 * device, and its Boolean result is unboxed, so a null result throws; setPin receives the PIN's
 * UTF-8 bytes.
 */
package com.dortano.utils;

import android.bluetooth.BluetoothDevice;

/**
 * Calls the pairing methods of BluetoothDevice by reflection.
 */
public class ReflectionUtils {

	public static boolean setPin(Class<?> cls, BluetoothDevice device, String pin) throws Exception {
		return (Boolean) cls.getMethod("setPin", byte[].class).invoke(device, pin.getBytes("UTF-8"));
	}

	public static boolean createBond(Class<?> cls, BluetoothDevice device) throws Exception {
		return (Boolean) cls.getMethod("createBond").invoke(device);
	}
}
