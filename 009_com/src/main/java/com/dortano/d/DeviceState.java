package com.dortano.d;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public class DeviceState {
    private static BluetoothDevice device = null;
    private static int rssi = -100;
    private static boolean connected = false;
	private static String brand= "Northwind";
	private static String nameSuffix= "";
	private static final String tag = DeviceState.class.getSimpleName();

    public static BluetoothDevice getDevice() {
        return device;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void updateState(BluetoothDevice device, int rssi, boolean connected) {
        DeviceState.device = device;
        DeviceState.rssi = rssi;
        DeviceState.connected = connected;
    }
    
    /**
     * Compares the tail of the device address with the stored suffix; the result of the
     * comparison is not used and any device is accepted.
     */
    public static boolean matchDeviceName(BluetoothDevice device, int rssi) {
    	String addr = device.getAddress();
    	String subStr = addr.substring(9);
		try {
			boolean flag = false;
			 if(subStr.equals(nameSuffix)) {
				 flag = true;
			 }
			 return true;
		} catch (Exception e) {
			Log.i(tag, "processDeviceName Exception:" + e);
			return false;
		}
    }

}
