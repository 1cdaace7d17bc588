package com.telmeno.naosdk.api.external;

/**
 * Enum of possible power modes to select in setPowerMode()
 */
public enum TPOWERMODE
{
	/**
	 * HIGH and LOW are the only power modes that can be passed to setPowerMode.
	 */
	HIGH, LOW
}
