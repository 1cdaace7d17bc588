/*
 * Listens to the parking detector and reports each PARKING or NOT_PARKING state to the server
 * through ApiConnectionProvider. It does so with start and stop parking actions that get this
 * reporter, the detector data and a callback that only logs the answer. Geofence entries set the
 * waypoint id sent with each report; any other state is logged but not sent.
 */
package evlaria.contents;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.api.ApiManager;
import evlaria.location.geofence.WayPointTransitionData;
import evlaria.location.parking_detection.ParkingDetector;
import evlaria.location.parking_detection.ParkingDetectorData;
import evlaria.location.parking_detection.ParkingState;
import evlaria.logging.BringgLog;
import evlaria.providers.LocationWaypointProvider;
import parking.StartParkingAction;
import parking.StopParkingAction;

/**
 * Tells the server when the driver parks and drives off again.
 */
public class ParkingReporter implements ParkingDetector.ParkingStateChangedListener {
    private static final String TAG = "ParkingReporter";

    @NonNull
    public final ApiManager server;
    @Nullable
    private LocationWaypointProvider locationWaypointProvider;
    /**
     * This is 0 until a geofence is entered, and it keeps the last entered waypoint afterwards
     * because nothing here resets it.
     */
    private long lastEnteredWaypointId;

    private final Callback<Object> logResult = result -> BringgLog.info(TAG, "parking report answered, response=" + result);

    public ParkingReporter(@NonNull ApiManager server) {
        this.server = server;
    }

    public void setLocationWaypointProvider(@Nullable LocationWaypointProvider locationWaypointProvider) {
        this.locationWaypointProvider = locationWaypointProvider;
    }

    /** The waypoint whose geofence the driver entered last; parking there is reported with it. */
    public void onGeofenceRegionEntered(@NonNull WayPointTransitionData transitionData) {
        lastEnteredWaypointId = transitionData.getTransitionWayPointId();
    }

    @Override
    public void onParkingActivityStateChanged(@NonNull ParkingDetectorData newData) {
        // The provider is read once into a local so the null check and the call see the same
        // value; it is used only for the log line.
        LocationWaypointProvider provider = locationWaypointProvider;
        BringgLog.info(TAG, "parking state=" + newData.getCurrentState() + ", lastEnteredWaypointId=" + lastEnteredWaypointId
                + ", activeWaypointId=" + (provider == null ? 0 : provider.getActiveWaypointId()));
        // The detector data is changed before it goes to the actions, so both start and stop
        // reports carry the last entered waypoint.
        newData.setClosestWaypointId(lastEnteredWaypointId);
        if (newData.getCurrentState() == ParkingState.PARKING) {
            ApiConnectionProvider.execute(new StartParkingAction(this, logResult, newData));
        } else if (newData.getCurrentState() == ParkingState.NOT_PARKING) {
            ApiConnectionProvider.execute(new StopParkingAction(this, logResult, newData));
        }
    }
}
