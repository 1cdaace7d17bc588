package com.telmeno.naosdk.api.external;

import android.location.Location;

/**
 * Interface to set asynchronous callbacks to information about various events
 * such as changing Location, site enter and exit, etc.
 *
 */
public interface NAOLocationListener {
	/**
	 * Callback for receiving each new location.
	 *
	 * @param location new location
	 */
	void onLocationChanged(Location location);

	/**
	 * Callback to receive information about location status changes.
	 *
	 * @param event the new status, one of OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE
	 *              or AVAILABLE
	 */
	void onLocationStatusChanged(int event);

	/**
	 * Callback signaling that we entered the site with the given name.
	 *
	 * @param regionName region identifier
	 */
	void onEnterSite(String regionName);

	/**
	 * Callback signaling that we exited the site with the given name.
	 *
	 * @param regionName region identifier
	 */
	void onExitSite(String regionName);

	/**
	 * Notify main application about an error occurred inside the NAOService.
	 *
	 * @param errorCode    type of error, see NAOERRORCODE enum
	 * @param errorMessage Message describing the problem in more details
	 */
	void onError(NAOERRORCODE errorCode, String errorMessage);
}
