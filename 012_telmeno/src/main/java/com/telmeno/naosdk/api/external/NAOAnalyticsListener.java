package com.telmeno.naosdk.api.external;

/**
 * Interface to set asynchronous callbacks for errors reported by the
 * analytics service.
 * 
 */
public interface NAOAnalyticsListener
{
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
