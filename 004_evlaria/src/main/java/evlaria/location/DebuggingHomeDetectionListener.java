/*
 * Callback interface for following home detection step by step. It receives raw location updates,
 * geofence triggers and handled smart alerts, and beacon detections and departures. It also
 * receives got-home, left-home and canceled-enter decisions, each with a reason or source and two
 * timestamps, plus changes to the sets of connected beacon detectors and geofences.
 * Implementations must accept the nullable arguments marked here: the location, the geofence
 * state, and the beacon distance and accuracy.
 */
package evlaria.location;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.api.GotHomeReportModel;
import evlaria.location.beacon.BeaconDetectionApi;
import evlaria.location.beacon.BeaconDetector;
import evlaria.location.beacon.BeaconDistance;
import evlaria.location.geofence.BringgGeofence;
import evlaria.location.home.EnterHomeFallbackEventItem;
import evlaria.location.home.HomeGeofenceState;
import evlaria.location.regiondetection.SmartAlertData;
import evlaria.models.Home;

import java.util.Collection;

public interface DebuggingHomeDetectionListener {
    // General locations
    void onLocationChanged(@Nullable Location location);

    // Geofences
    void onGeofenceTriggered(@NonNull BringgGeofence triggeredGeofence);

    /**
     * `geofenceState` is nullable while the geofence and the alert data are not, so
     * implementations must handle an alert that arrives without a state.
     */
    void onSmartAlertHandled(@Nullable HomeGeofenceState geofenceState, @NonNull BringgGeofence bringgGeofence, long triggeredTs, @NonNull SmartAlertData smartAlertData);

    // Beacon Detectors
    void onBeaconDetected(@NonNull BeaconDetectionApi beaconDetector, String userFriendlyId, @Nullable BeaconDistance distance, @Nullable Double accuracy);

    void onLeftBeacon(@NonNull String userFriendlyId);

    /**
     * Carries two separate timestamps, `triggeredTs` and `eventTriggeredAt`, which implementations
     * should not assume are equal.
     */
    void onGotHome(@NonNull GotHomeReportModel model, @NonNull String reason, @NonNull String source, long triggeredTs, long eventTriggeredAt);

    void onTriggerForExitRegion(short geofenceTriggerType);

    void onLeftHome(@NonNull String reason, @NonNull Home home, long triggeredTs, long eventTriggeredAt);

    void onEnterHomeCanceled(@NonNull EnterHomeFallbackEventItem fallbackEventItem, boolean wasSourceAlreadyEnabled, long triggeredTs, long eventTriggeredAt);

    /**
     * Passes the whole current collection rather than the difference, so implementations can
     * replace their view outright.
     */
    void onConnectedDetectorsChanged(@NonNull Collection<BeaconDetector> detectors);

    void onGeofencesChanged(@NonNull Collection<BringgGeofence> bringgGeofences);
}
