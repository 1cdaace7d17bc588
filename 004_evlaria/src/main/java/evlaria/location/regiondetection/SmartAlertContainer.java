/*
 * A RegionMonitor that can also say whether a geofence request id has an ongoing alert, and can be
 * cleared.
 */
package evlaria.location.regiondetection;

public interface SmartAlertContainer extends RegionMonitor {
    boolean hasOngoingAlert(String geofenceRequestId);
    void clear();
}
