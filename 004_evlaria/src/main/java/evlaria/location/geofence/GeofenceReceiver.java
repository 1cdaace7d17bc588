/*
 * Callbacks for a geofence event or an error, each identified by its request id.
 */
package evlaria.location.geofence;

public interface GeofenceReceiver {
    void onGeofence(String requestId);
    void onGeofenceError(String requestId);
}
