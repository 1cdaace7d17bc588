package com.telmeno.naosdk.api.external;

/**
 * Listener interface for Beacon reporting.
 */
public interface NAOBeaconReportingListener {
    /**
     * Notify main application about an error occurred inside the NAOService.
     *
     * @param errorCode    type of error, see NAOERRORCODE enum
     * @param errorMessage Message describing the problem in more details
     */
    void onError(NAOERRORCODE errorCode, String errorMessage);
}
