package evlaria.location.regiondetection;

import androidx.annotation.NonNull;

import evlaria.location.geofence.BringgGeofence;

/**
 * Callback for returning the result from calculation
 * if region event exit or enter should occur
 */
public interface SmartAlertSuspicionCallback {

    /**
     * <P>
     * Returns callback when suspected geofencing event occurred
     * </P>
     *
     * @param geofence    Geofence data of suspected event
     * @param suspectedTs Ts when calculator suspected
     *                    event
     * @param eventTs     Ts of event
     */
    void onRegionEventSuspected(@NonNull BringgGeofence geofence, long suspectedTs, long eventTs);
}
