package com.dortano.bluetoothle;

/**
 * Why a GATT request ended without success.
 */
public enum RequestStatus {
	FAILED,
	TIMEOUT
}
