package com.dortano.bluetoothle;

/**
 * Which Bluetooth stack serves BLE; NOT_SUPPORTED means BLE is unavailable.
 */
public enum ChipVendor {
    /**
     * 不支持Ble protocol.
     */
    NOT_SUPPORTED,
    /**
     * Android原生蓝牙协议栈
     */
    ANDROID,
    /**
     * 三星蓝牙协议栈
     */
    SAMSUNG,
    /**
     * 博通蓝牙协议栈
     */
    BROADCOM,
}
