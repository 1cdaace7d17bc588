/*
 * Declares one hook that receives a task geofence, its entered time and the SmartAlertData
 * snapshot.
 */
package evlaria.location.regiondetection;

import evlaria.location.geofence.TaskGeofence;

public interface SmartAlertVerifier {
    void verifyGeofenceHandled(final TaskGeofence taskGeofence, long taskEnteredTs, SmartAlertData smartAlertData);
}
