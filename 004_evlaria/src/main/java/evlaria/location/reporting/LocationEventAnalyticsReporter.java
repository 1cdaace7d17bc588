/*
 * Parking and driving callbacks become LocationEvent objects stamped with the current time and the
 * detecting mechanism, and all of them go through report. report checks three gates: the driver is
 * on shift, the parking detector is enabled in the configuration, and the driver is not at home.
 * If any gate fails, it drops the events with a debug log. Otherwise it queues a
 * ReportLocationEventsTask on the network executor. isAtHome decides the last gate by asking the
 * home base manager about each current geofence id.
 */
package evlaria.location.reporting;

import androidx.annotation.NonNull;

import app.location.events.ReportLocationEventsTask;
import evlaria.analytics.events.LocationEvent;
import evlaria.connection.http.api.AnalyticsApi;
import evlaria.location.activityDetection.ParkingDrivingStateListener;
import evlaria.location.geofence.GeofenceProvider;
import evlaria.location.home.HomeBaseGeofenceManager;
import evlaria.logging.BringgLog;
import evlaria.providers.ConfigProvider;
import evlaria.providers.ShiftStateProvider;
import evlaria.util.Executors;

/**
 * Reports the parking detector's parking and driving events to the analytics api, while the
 * driver is on shift with the parking detector enabled, and away from home (inside no home geofence).
 */
public class LocationEventAnalyticsReporter implements ParkingDrivingStateListener {
    private static final String TAG = "LocationEventAnalytics";

    @NonNull public final ShiftStateProvider shiftStateProvider;
    @NonNull public final HomeBaseGeofenceManager homeBaseGeofenceManager;
    @NonNull public final ConfigProvider configProvider;
    @NonNull public final GeofenceProvider geofenceProvider;
    @NonNull public final AnalyticsApi analyticsReporter;
    @NonNull public final Executors executors;

    public LocationEventAnalyticsReporter(@NonNull ShiftStateProvider shiftStateProvider,
                                          @NonNull HomeBaseGeofenceManager homeBaseGeofenceManager,
                                          @NonNull ConfigProvider configProvider,
                                          @NonNull GeofenceProvider geofenceProvider,
                                          @NonNull AnalyticsApi analyticsReporter,
                                          @NonNull Executors executors) {
        this.shiftStateProvider = shiftStateProvider;
        this.homeBaseGeofenceManager = homeBaseGeofenceManager;
        this.configProvider = configProvider;
        this.geofenceProvider = geofenceProvider;
        this.analyticsReporter = analyticsReporter;
        this.executors = executors;
    }

    @Override
    public void onParkingDetected(@NonNull String mechanism) {
        report(new LocationEvent(LocationEvent.Type.START_PARKING, mechanism, System.currentTimeMillis()));
    }

    @Override
    public void onDrivingDetected(@NonNull String mechanism) {
        // Driving ends a parking stretch, so it is reported as STOP_PARKING rather than as a
        // separate driving type.
        report(new LocationEvent(LocationEvent.Type.STOP_PARKING, mechanism, System.currentTimeMillis()));
    }

    public void report(@NonNull LocationEvent... events) {
        // Short-circuit order means isAtHome, which walks the geofence ids, runs only when the
        // driver is on shift and the detector is enabled. The gates are checked now, on the
        // calling thread, not when the task later runs.
        if (!shiftStateProvider.isOnShift() || !configProvider.getConfiguration().isParkingDetectorEnabled() || isAtHome()) {
            BringgLog.debug(TAG, "location events not reported (off shift, parking detector off or at home)");
            return;
        }
        // The task receives this reporter and the events array, and the send happens off the
        // caller's thread on the network executor.
        executors.network().execute(new ReportLocationEventsTask(this, events));
    }

    public boolean isAtHome() {
        for (String geofenceId : geofenceProvider.getCurrentGeofenceIds()) {
            // Returns on the first id the manager reports as an entered home geofence. With no
            // current geofence ids, the driver counts as away from home and events are reported.
            if (homeBaseGeofenceManager.isEnteredHomeGeofence(geofenceId)) return true;
        }
        return false;
    }
}
