/*
 * Keeps one fused location update request registered on a dedicated background looper, built from
 * the interval and priority that the frequency callback supplies. Each incoming result passes a
 * shift check and an out-of-order check. It then updates the speed monitor, lastLocation, the
 * LiveData, a stored receipt timestamp and every registered listener. registeredRequest and
 * pendingRequest together stop a duplicate request from being sent while the same one is active or
 * in flight. Availability updates re-register when neither is set, and disconnect drops listeners
 * and removes updates. It also checks permissions and location settings to report GPS usability,
 * and looks up a last location with a two-minute freshness window and platform fallbacks.
 */
package evlaria.location.updates;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bringg.evlaria.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;

import evlaria.PermissionVerifier;
import evlaria.controllers.UserStatusUpdater;
import evlaria.controllers.monitored_objects.SpeedMonitor;
import evlaria.location.GoogleApiTaskErrorListener;
import evlaria.logging.BringgLog;
import evlaria.models.configuration.LocationReportConfiguration;
import evlaria.providers.LocationProvider;
import evlaria.providers.LocationUpdateProvider;
import evlaria.providers.ShiftStateProvider;
import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.Utils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class LocationManager extends LocationCallback implements LocationUpdateProvider, LocationProvider {

    /**
     * Stores the wall-clock time of the last accepted location update; onLocationResult writes it
     * and getLastLocationUpdateReceivedAt reads it.
     */
    public static final String PREF_KEY_LAST_LOCATION_UPDATE_AT = "pref_last_location_update_at";
    /**
     * Saved only when a registration succeeds while registeredRequest is still null, so a later
     * frequency change does not overwrite the first connect time.
     */
    private static final String PREF_LOCATION_CLIENT_CONNECTED_AT = "pref_location_client_connected_at";
    private static final String TAG = "LocationManager";
    @NonNull
    public final KeyValueStorage keyValueStorage;
    @NonNull
    public final LocationFrequencyCallback frequencyCallback;
    @NonNull
    public final Context context;
    @NonNull
    public final PermissionVerifier permissionVerifier;
    @NonNull
    public final Looper looper;
    @NonNull
    public final FusedLocationProviderClient fusedLocationClient;
    @NonNull
    public final ShiftStateProvider shiftStateProvider;
    @NonNull
    public final UserStatusUpdater userStatusUpdater;
    /**
     * Filled with postValue from the looper thread and from getLastLocation, so observers are
     * notified on the main thread; getLastLocation may post null.
     */
    @NonNull
    public final MutableLiveData<Location> lastLocationData = new MutableLiveData<>();
    /**
     * Concurrent set, so listeners can be added or removed from other threads while the looper
     * thread iterates it; adding the same listener twice keeps one entry.
     */
    @NonNull
    public final Set<LocationListener> locationListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Last flag reported by onLocationAvailability; false until the first availability callback
     * arrives.
     */
    public boolean locationAvailable;
    @Nullable
    public Location lastLocation;
    /**
     * Request confirmed as active by the fused client; null means no updates are registered.
     */
    @Nullable
    public LocationRequest registeredRequest;
    /**
     * Request sent but not yet acknowledged; success, failure and a thrown error all clear it.
     */
    @Nullable
    public LocationRequest pendingRequest;

    public LocationManager(@NonNull Context context,
                           @NonNull KeyValueStorage keyValueStorage,
                           @NonNull LocationFrequencyCallback locationFrequencyCallback,
                           @NonNull PermissionVerifier permissionVerifier,
                           @NonNull ShiftStateProvider shiftStateProvider,
                           @NonNull UserStatusUpdater userStatusUpdater) {
        this.context = context;
        this.keyValueStorage = keyValueStorage;
        this.frequencyCallback = locationFrequencyCallback;
        this.permissionVerifier = permissionVerifier;
        this.shiftStateProvider = shiftStateProvider;
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        this.userStatusUpdater = userStatusUpdater;
        // Location callbacks are delivered on this looper's thread rather than the main thread.
        this.looper = createLooper();
    }

    /**
     * updateAndStart location updates with check for missing permissions
     */
    public void updateAndStartLocationWithPermissionCheck() {
        // The permission request does not block: the method goes on, and it returns at the
        // fine-location check below until the user has granted it.
        String[] missingPermissions = permissionVerifier.getPendingLocationPermissions(context);
        if (missingPermissions.length != 0) {
            BringgLog.info(TAG, "missing permissions");
            permissionVerifier.requestPermission(context, R.string.permission_location, missingPermissions);
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            BringgLog.error(TAG, "can't start location updates, ACCESS_FINE_LOCATION permission not granted");
            return;
        }
        try {
            LocationUpdateParams updateParams = frequencyCallback.createLocationUpdateParams();

            LocationRequest request = LocationRequest.create();
            long locationUpdateInterval = updateParams.getLocationUpdateInterval();
            // Fastest and normal interval are the same value, so updates come at one fixed rate;
            // an interval of 10000 gives 10 s for both.
            request.setFastestInterval(locationUpdateInterval)
                    .setInterval(locationUpdateInterval)
                    .setPriority(updateParams.getPriority());

            // An equal request is already active, so nothing is sent and the frequency callback is
            // not fired again.
            if (request.equals(registeredRequest)) {
                return;
            }

            // The same request is already in flight, so a second registration is skipped; a
            // different request replaces pendingRequest and is sent.
            if (request.equals(pendingRequest)) {
                return;
            }

            pendingRequest = request;

            BringgLog.info(TAG,
                    "updating location request" +
                            ", updateParams=" + updateParams +
                            ", request=" + request +
                            ", registeredRequest=" + registeredRequest
            );

            // Registering with the same callback object replaces that callback's earlier
            // registration, so a frequency change swaps the request instead of adding a second
            // stream.
            fusedLocationClient.requestLocationUpdates(request, this, looper)
                    .addOnSuccessListener((aVoid) -> {
                        pendingRequest = null;
                        // The connect time is recorded only on the move from no registration to
                        // one.
                        if (registeredRequest == null) {
                            keyValueStorage.save(PREF_LOCATION_CLIENT_CONNECTED_AT, System.currentTimeMillis());
                        }

                        registeredRequest = request;
                        frequencyCallback.onLocationUpdateBaseFrequencyChanged();
                    })
                    .addOnFailureListener(e -> {
                        pendingRequest = null;
                        BringgLog.error(TAG, "location update request error, error=" + Utils.stackTraceToString(e));
                    });

        } catch (Throwable throwable) {
            // Catches any Throwable, including runtime errors from the client call, and clears
            // pendingRequest so a later call can try again.
            pendingRequest = null;
            BringgLog.error(TAG, "error requesting location updates, error=\n" + Utils.stackTraceToString(throwable));
        }
    }

    /**
     * removing location updates
     */
    public void disconnect() {
        BringgLog.info(TAG, "disconnecting location updates" +
                ", registeredRequest=" + registeredRequest
        );

        // Nothing has been confirmed as registered, so the method returns before touching
        // listeners or the client.
        if (registeredRequest == null) {
            BringgLog.warn("remove location request", "no requests were made");
            return;
        }

        // Listeners are dropped at once, before the removal result is known.
        locationListeners.clear();

        fusedLocationClient.removeLocationUpdates(this)
                .addOnSuccessListener((aVoid) -> {
                    BringgLog.info(TAG, "disconnected location updates" +
                            ", registeredRequest=" + registeredRequest
                    );
                    // Reset only on success; after a failed removal registeredRequest stays set,
                    // so a later disconnect tries again.
                    registeredRequest = null;
                })
                .addOnFailureListener(e -> {
                    BringgLog.error(TAG, "error removing location updates, error=" + Utils.stackTraceToString(e));
                });
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Runs on the looper thread for registered updates, and also from the fused last-location
        // success listener in getLastLocation.
        super.onLocationResult(locationResult);

        // A result while off shift is discarded and stops updates entirely.
        if (!shiftStateProvider.isOnShift()) {
            BringgLog.error(TAG, "got location update while not on shift, disconnecting location updates");
            disconnect();
            return;
        }
        // The newest location in the batch; null when the result holds no locations.
        Location location = locationResult.getLastLocation();
        if (location == null) {
            return;
        }

        if (lastLocation != null && location.getTime() <= lastLocation.getTime()) {
            BringgLog.warn(TAG, "got location from the past" +
                    ", lastLocation=" + lastLocation +
                    ", location=" + location
            );
            // A location that is not newer is dropped unless it is at least the configured gap
            // older. Example: last fix at 1000 s, new fix at 990 s gives a gap of 10 s, which is
            // ignored if 10 s is below the limit; a larger gap is accepted and replaces
            // lastLocation even though it is older. Equal timestamps give a gap of 0.
            long timeSinceLastLocation = Math.abs(lastLocation.getTime() - location.getTime());
            if (timeSinceLastLocation < LocationReportConfiguration.DEFAULT_MAX_TIME_BETWEEN_LOCATION_REPORTS_ALLOWED_MILLIS) {
                BringgLog.warn(TAG, "ignoring location from past" +
                        ", timeSinceLastLocation=" + timeSinceLastLocation +
                        ", location=" + location
                );
                return;
            }
        }
        String s = "location update - " + location.getLatitude() + "," + location.getLongitude();

        // The speed monitor gets the previous location before it is overwritten.
        SpeedMonitor.getInstance().onNewLocation(location, lastLocation);
        lastLocation = location;
        lastLocationData.postValue(lastLocation);

        // Records when the update was received, not the fix time of the location.
        keyValueStorage.save(PREF_KEY_LAST_LOCATION_UPDATE_AT, System.currentTimeMillis());

        // Iterating the concurrent set tolerates listeners being added or removed during delivery.
        for (LocationListener locationlistener : locationListeners) {
            locationlistener.onLocationChanged(lastLocation);
        }
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        super.onLocationAvailability(locationAvailability);
        locationAvailable = locationAvailability.isLocationAvailable();

        BringgLog.info(TAG, "got locationAvailability update, available=" + locationAvailable);

        // Re-registers when location becomes available and no request is active or in flight.
        if (locationAvailable) {
            if (registeredRequest == null && pendingRequest == null) {
                updateAndStartLocationWithPermissionCheck();
            }
        }
    }

    @Override
    public void checkLocationAvailability(@NonNull GoogleApiTaskErrorListener taskErrorListener) {
        String[] permissions = permissionVerifier.getPendingLocationPermissions(context);
        boolean permissionsGranted = permissions.length == 0;
        // The permission callback re-runs this check once everything is granted. The current call
        // goes on and returns at the fine-location check if permission is still missing.
        if (!permissionsGranted) {
            requestPermissionsThenCheck(permissions, taskErrorListener);
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            BringgLog.error(TAG, "can't check location availability, ACCESS_FINE_LOCATION permission not granted, ");
            return;
        }

        // The builder has no requests added; the check is used only to read the current location
        // settings states.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        settingsClient.checkLocationSettings(builder.build())
                .addOnSuccessListener(locationSettingsResponse -> {
                    LocationSettingsStates locationSettingsStates = locationSettingsResponse.getLocationSettingsStates();
                    String tag = "location setting success, response=" + locationSettingsStates;
                    // GPS is reported as configured only when it is both present and usable.
                    userStatusUpdater.updateGPSConfiguration(locationSettingsStates.isGpsPresent() && locationSettingsStates.isGpsUsable());
                })
                .addOnFailureListener(e -> {
                    BringgLog.error(TAG, "check location setting failed, error=\n" + Utils.stackTraceToString(e));
                    // Settings-check failures are forwarded so the caller can react to them.
                    taskErrorListener.onGoogleApiTaskError(e);
                });
    }

    /**
     * Returns the cached fix if it is less than 2 minutes (120000 ms) older than the wall clock; a
     * fix 90 s old is returned, one 3 min old falls through. Otherwise it starts an async fused
     * lookup and returns a synchronous platform value.
     */
    @Nullable
    @Override
    public Location getLastLocation() {
        //if active location exists, still using it but verify it's not too old, else - call to google
        if (lastLocation != null) {
            long timeSinceLastLocation = System.currentTimeMillis() - lastLocation.getTime();
            if (timeSinceLastLocation < TimeUnit.MINUTES.toMillis(2)) {
                return lastLocation;
            }
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            BringgLog.error(
                    TAG,
                    "can't get last location, ACCESS_FINE_LOCATION permission not granted, returning null location"
            );
            return null;
        }

        // the fused result is delivered asynchronously as a regular location update
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener((Location fusedLocation) -> {
                    onLocationResult(LocationResult.create(Collections.singletonList(fusedLocation)));
                });

        Location location = null;
        //we didn't get lastLocation, try getting from location manager
        android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            location = locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
            //if failed to get last known gps location, try it from passive
            if (location == null) {
                location = locationManager.getLastKnownLocation(android.location.LocationManager.PASSIVE_PROVIDER);
            }
        }

        // post new value so the live data will notify observers of possible location changes
        lastLocationData.postValue(location);

        // May be null when neither provider has a fix or the service is unavailable.
        return location;
    }

    @Override
    public void registerLocationListener(@NonNull LocationListener listener) {
        locationListeners.add(listener);
    }

    @Override
    public void unRegisterLocationListener(@NonNull LocationListener listener) {
        locationListeners.remove(listener);
    }

    public long getTimeLocationClientConnectedAt() {
        return keyValueStorage.getLong(PREF_LOCATION_CLIENT_CONNECTED_AT);
    }

    public long getLastLocationUpdateReceivedAt() {
        return keyValueStorage.getLong(PREF_KEY_LAST_LOCATION_UPDATE_AT);
    }

    /**
     * State of location that we know of
     *
     * @return the availability reported by the last location availability update
     */
    @Override
    public boolean isLocationAvailable() {
        return locationAvailable;
    }

    @NonNull
    public LiveData<Location> getLastKnownLocation() {
        return lastLocationData;
    }

    /**
     * Starts a named background thread and returns its looper; the constructor calls it once.
     */
    public final Looper createLooper() {
        HandlerThread handlerThread = new HandlerThread("LocationManagerThread");
        handlerThread.start();
        return handlerThread.getLooper();
    }

    public final void requestPermissionsThenCheck(@NonNull String[] permissions, @NonNull GoogleApiTaskErrorListener taskErrorListener) {
        BringgLog.info(TAG, "missing permissions");
        // Re-runs checkLocationAvailability only when every requested permission was granted; on
        // that second run nothing is missing, so no further request is made.
        permissionVerifier.requestPermissionWithResult(context, R.string.permission_location, (permissionsNotGranted) -> {
            if (permissionsNotGranted.isEmpty()) {
                checkLocationAvailability(taskErrorListener);
            } else {
                BringgLog.warn(TAG, "connect failed - permissions not granted");
            }
        }, permissions);
    }

}
