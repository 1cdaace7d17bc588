/*
 * Fed by the beacon detectors through the supervisor. Every sighting of the supervised home is
 * queued for batched analytics, cancels a pending leave for the same beacon, and marks the driver
 * home. An entry is reported only on the transition into home. A loss is not reported at once: a
 * BeaconRegionChangeTask is scheduled on the timer for the home's exit period, and a new sighting
 * of that beacon in the meantime cancels it. pendingReport and reportPending are shared between
 * these paths and are changed only under lock.
 */
package evlaria.location.beacon;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import beacon.BeaconRegionChangeTask;

import evlaria.analytics.AnalyticsJobService;
import evlaria.connection.http.api.AnalyticsApi;
import evlaria.location.home.HomeBaseGeofenceManager;
import evlaria.logging.BringgLog;
import evlaria.models.Home;
import evlaria.providers.ConfigProvider;
import evlaria.providers.LocationProvider;
import evlaria.util.BatchReporter;

import java.util.Timer;

/**
 * Turns the beacon sightings of the supervised home into home events: a sighting gets the driver
 * home (and refreshes when the beacon was last seen), and the server is told when the home's beacon
 * region is entered and, once it stayed unseen for the exit period, left.
 */
public class BringgBeaconEventListener {
    private static final String TAG = "BeaconEventListener";
    /**
     * Batch size and delay (60 000 ms, one minute) handed to the BatchReporter of sightings.
     */
    public static final int BEACON_EVENTS_BATCH_SIZE = 20;
    public static final long BEACON_EVENTS_BATCH_DELAY_MS = 60_000L;

    /**
     * Guards pendingReport and reportPending, which onBeaconDetected, onBeaconLeft and close all
     * change.
     */
    public final Object lock = new Object();
    public boolean reportPending;
    @Nullable
    public BeaconRegionChangeTask pendingReport;

    @NonNull public final Context context;
    @NonNull public final BeaconDetectionSupervisor supervisor;
    @NonNull public final HomeBaseGeofenceManager homeBaseGeofenceManager;
    @NonNull public final ConfigProvider configProvider;
    @NonNull public final LocationProvider locationProvider;
    @NonNull public final AnalyticsApi api;
    /**
     * Runs on a daemon thread, so a pending leave report does not keep the process alive.
     */
    @NonNull public final Timer timer = new Timer("beacon_region_reports", true);
    /** Sightings go to the analytics api in batches, through AnalyticsJobService. */
    @NonNull public final BatchReporter<BeaconEvent> beaconEventsReporter;

    public BringgBeaconEventListener(@NonNull Context context, @NonNull BeaconDetectionSupervisor supervisor,
                                     @NonNull HomeBaseGeofenceManager homeBaseGeofenceManager,
                                     @NonNull ConfigProvider configProvider, @NonNull LocationProvider locationProvider,
                                     @NonNull AnalyticsApi api) {
        this.context = context;
        this.supervisor = supervisor;
        this.homeBaseGeofenceManager = homeBaseGeofenceManager;
        this.configProvider = configProvider;
        this.locationProvider = locationProvider;
        this.api = api;
        this.beaconEventsReporter = new BatchReporter<>(events -> AnalyticsJobService.Companion.enqueueWork(context, events),
                BEACON_EVENTS_BATCH_SIZE, BEACON_EVENTS_BATCH_DELAY_MS);
    }

    public void onBeaconDetected(@NonNull String detectorName, @NonNull String beaconId, @Nullable Double distance) {
        Home home = supervisor.home;
        // Without a supervised home a sighting is dropped entirely, including its analytics event.
        if (home == null) return;
        beaconEventsReporter.add(new BeaconEvent(beaconId, detectorName, distance, System.currentTimeMillis()));
        synchronized (lock) {
            // seen again within the exit period: the pending leave is not reported
            if (pendingReport != null && beaconId.equals(pendingReport.beaconId)) {
                pendingReport.cancel();
                pendingReport = null;
                reportPending = false;
            }
        }
        // This must be read before onGotHomeByBeacon, which marks the driver home. Read afterwards
        // it would always be true, and no entry would ever be reported.
        boolean wasInHome = homeBaseGeofenceManager.isInHome(home);
        homeBaseGeofenceManager.onGotHomeByBeacon(beaconId, distance);
        if (!wasInHome) {
            BringgLog.info(TAG, detectorName + " entered beacon region " + beaconId);
            reportRegionChange(home, BeaconDetectionSupervisor.BEACON_ENTER, beaconId);
        }
    }

    public void onBeaconLeft(@NonNull String detectorName, @NonNull String beaconId) {
        Home home = supervisor.home;
        if (home == null) return;
        synchronized (lock) {
            // Only one leave is pending at a time: a loss of any beacon replaces the previous
            // pending report, whichever beacon it was for.
            if (pendingReport != null) pendingReport.cancel();
            pendingReport = new BeaconRegionChangeTask(this, BeaconDetectionSupervisor.BEACON_LEFT, beaconId, home);
            reportPending = true;
            // The delay is the home's exit period, not the detector's. For example, 20 seconds
            // schedules the report 20 000 ms ahead, and a sighting of the same beacon before then
            // cancels it in onBeaconDetected.
            timer.schedule(pendingReport, home.getBeaconConfig().getRegionExitPeriodSeconds() * 1000L);
        }
    }

    public void reportRegionChange(@NonNull Home home, int type, @NonNull String beaconId) {
        // The last known location is taken here and passed both as the location and to
        // getDistanceToHome, so both describe the same fix.
        Location location = locationProvider.getLastLocation();
        BeaconReportService.startActionReportBeaconEventToBeaconsApi(context, api, type, beaconId,
                homeBaseGeofenceManager.isInHome(home), homeBaseGeofenceManager.isNearHome(home),
                supervisor.beaconDetails.getDistance(), location, homeBaseGeofenceManager.getDistanceToHome(home, location));
    }

    public void close() {
        synchronized (lock) {
            // Timer.cancel discards any scheduled leave report. flush sends the sightings still
            // buffered, instead of dropping them.
            timer.cancel();
            beaconEventsReporter.flush();
            pendingReport = null;
            reportPending = false;
        }
    }
}
