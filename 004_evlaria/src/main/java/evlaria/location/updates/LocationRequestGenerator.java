/*
 * Reuses one LocationRequest for every call and overwrites its fastest interval, interval, max
 * wait time and priority from the given params each time. Because the same instance is returned
 * every time, a caller holding an earlier result sees the new settings. The params argument must
 * be non-null.
 */
package evlaria.location.updates;

import com.google.android.gms.location.LocationRequest;

public class LocationRequestGenerator {

    private LocationRequest locationRequest;

    public LocationRequest createLocationRequest(LocationUpdateParams bringgLocationUpdateParams) {
        if (locationRequest == null) {
            locationRequest = LocationRequest.create();
        }
        locationRequest.setFastestInterval(bringgLocationUpdateParams.fastestInterval);
        locationRequest.setInterval(bringgLocationUpdateParams.desiredRequestInterval);
        locationRequest.setMaxWaitTime(bringgLocationUpdateParams.maxRequestInterval);
        locationRequest.setPriority(bringgLocationUpdateParams.priority);
        return locationRequest;
    }
}
