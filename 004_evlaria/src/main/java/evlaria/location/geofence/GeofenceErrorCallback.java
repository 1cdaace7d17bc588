package evlaria.location.geofence;

/**
 * Reports geofence requests that failed.
 */
public interface GeofenceErrorCallback {

    /**
     * Action codes passed to onError.
     */
    int ACTION_ADD = 1;
    int ACTION_REMOVE = 2;
    int ACTION_REMOVE_ALL = 3;

    /**
     * @param action as outlined in the interface fields.
     * @param requestId identification value.
     */
    void onError(int action, String requestId);
}
