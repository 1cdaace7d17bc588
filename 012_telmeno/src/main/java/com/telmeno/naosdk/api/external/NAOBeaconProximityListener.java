package com.telmeno.naosdk.api.external;

import com.telmeno.naosdk.api.TBEACONSTATE;

/**
 * Interface to set asynchronous callbacks to information about beacon
 * events such as proximity changes, ranging and errors.
 * 
 * 
 */
public interface NAOBeaconProximityListener
{
	/**
	 * Reports a change of proximity state for the beacon with the given identifier.
	 */
	void onProximityChange(TBEACONSTATE state, String beaconId);

    /**
     * Reports a ranging result, giving the received signal strength for the beacon.
     */
    void onBeaconRange(int rssi, String beaconId);

	/**
	 * Notify main application about an error occurred inside the NAOService.
	 * 
	 * @param errorCode
	 *            type of error, see NAOERRORCODE enum
	 * @param errorMessage
	 *            Message describing the problem in more details
	 */
	void onError(NAOERRORCODE errorCode, String errorMessage);
}
