/*
 * Sensor kinds that tag the data passed to a sensor observer, as BLE batches are.
 */
package com.telmeno.naosdk.api;

public enum TSENSORTYPE
{
	WIFI,
	MEMS,
	MEMS_MAGNETO,
	LOCOS,
	BLE
}
