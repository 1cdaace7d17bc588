package com.telmeno.naosdk.api.external;

import com.telmeno.models.NaoAlert;

/**
 * Callbacks from the geofencing service for fired alerts and for errors.
 */
public interface NAOGeofencingListener
{
    /**
     * Called when a NAO alert is fired.
     * @param naoAlert the fired alert
     */
    void onFireNaoAlert(NaoAlert naoAlert);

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
