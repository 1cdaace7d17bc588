/*
 * Receives fused-location intents from Google Play services and forwards them to the Application,
 * but only if the Application implements BringgLocationReceiver; otherwise the intent is logged
 * and dropped. An intent carrying a location result is handled first, then one carrying an
 * availability change, and the first match returns. An intent with neither produces RESULT_NONE,
 * and a result or availability that extracts as null produces RESULT_ERROR. IntentService runs
 * onHandleIntent on a worker thread, so the receiver's methods are called off the main thread.
 */
package evlaria.location.updates;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public class LocationAwareService extends IntentService {

    private static final String logTag = LocationAwareService.class.getSimpleName();

    public LocationAwareService() {
        super("LocationAwareService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        BringgLocationReceiver locationReceiver = getLocationReceiver();
        if (locationReceiver == null) {
            Log.e(logTag,"location update without a valid callback");
            return;
        }
        if (LocationResult.hasResult(intent)) {
            LocationResult locationResult = LocationResult.extractResult(intent);
            // Only the most recent fix of a batched result is forwarded; earlier fixes in the same
            // result are discarded.
            Location location = locationResult.getLastLocation();
            if (location != null) {
                locationReceiver.onLocationChanged(location);
            } else {
                locationReceiver.onLocationError(ServiceResults.RESULT_ERROR);
            }
            return;
        }
        if (LocationAvailability.hasLocationAvailability(intent)) {
            LocationAvailability locationAvailability =
                    LocationAvailability.extractLocationAvailability(intent);
            if (locationAvailability != null) {
                locationReceiver.onLocationAvailabilityChanged(locationAvailability.isLocationAvailable());
            } else {
                locationReceiver.onLocationError(ServiceResults.RESULT_ERROR);
            }
            return;
        }
        locationReceiver.onLocationError(ServiceResults.RESULT_NONE);
    }

    BringgLocationReceiver getLocationReceiver() {
        Application app = getApplication();
        // Null when the Application does not implement the interface, which makes onHandleIntent
        // stop after logging.
        return app instanceof BringgLocationReceiver ? (BringgLocationReceiver) app : null;
    }
}
