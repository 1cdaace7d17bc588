/*
 * Decides, for one home, when the device has left Wi-Fi range while home detection is being
 * blocked. Each non-null location goes to the computation executor, where the Wi-Fi detector
 * builds a result for the home, and handleDetectionResult decides whether the exit listener is
 * told. Block state is held in blockStartTimeMillis, firstBlockDistance, firstWifiResult and
 * lastLocation, and a start time of 0 means no block is active. When a block ends, the tracker
 * unregisters itself from location updates, reports the block's duration and distances, and clears
 * that state.
 */
package app.location.home;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.LocationListener;

import evlaria.controllers.LastLocationProvider;
import evlaria.location.home.HomeEventReporter;
import evlaria.location.home.IHomeWifiDetector;
import evlaria.location.wifi.WifiDetectionResult;
import evlaria.logging.BringgLog;
import evlaria.models.Home;
import evlaria.providers.LocationUpdateProvider;
import evlaria.util.Executors;
import evlaria.util.LocationUtil;

public class HomeBlockTracker implements LocationListener {

    public interface WifiExitListener {
        void onExitWifiRange(@NonNull Home home, @NonNull WifiDetectionResult detectionResult);
    }

    @NonNull
    public final Home home;

    @NonNull
    public final LocationUpdateProvider locationUpdateProvider;

    @NonNull
    public final LastLocationProvider lastLocationProvider;

    @NonNull
    public final IHomeWifiDetector wifiDetector;

    @NonNull
    public final HomeEventReporter eventReporter;

    @NonNull
    public final WifiExitListener exitListener;

    @NonNull
    public final Executors executors;

    // to calculate distance passed while blocked
    public @Nullable Location lastLocation;

    public float firstBlockDistance;
    public long blockStartTimeMillis;
    public WifiDetectionResult firstWifiResult;

    public HomeBlockTracker(@NonNull Home home,
                            @NonNull LocationUpdateProvider locationUpdateProvider,
                            @NonNull LastLocationProvider lastLocationProvider,
                            @NonNull IHomeWifiDetector wifiDetector,
                            @NonNull HomeEventReporter eventReporter,
                            @NonNull WifiExitListener exitListener,
                            @NonNull Executors executors)
    {
        this.home = home;
        this.locationUpdateProvider = locationUpdateProvider;
        this.lastLocationProvider = lastLocationProvider;
        this.wifiDetector = wifiDetector;
        this.eventReporter = eventReporter;
        this.exitListener = exitListener;
        this.executors = executors;
    }

    @Override
    public void onLocationChanged(final @Nullable Location location) {
        if (location == null) {
            return;
        }
        // Detection and the listener call run on the computation executor, not on the thread that
        // delivered the location.
        executors.computation().execute(() -> {
            WifiDetectionResult detectionResult = wifiDetector.createHomeDetectionResult(home, location);
            if (handleDetectionResult(detectionResult)) {
                exitListener.onExitWifiRange(home, detectionResult);
            }
        });
    }

    /**
     * Returns true when the exit listener should fire: at once if no block is active, false while
     * the result is still within Wi-Fi range, and true after ending an active block once the
     * result is out of range.
     */
    public boolean handleDetectionResult(@NonNull WifiDetectionResult detectionResult) {
        if (blockStartTimeMillis == 0) { // not blocking
            return true;
        }

        if (detectionResult.getResult().isWithinWifiRange()) {
            return false;
        }

        // no longer blocking
        locationUpdateProvider.unRegisterLocationListener(this);

        if (blockStartTimeMillis != 0) {
            // Example: a block started at 1,000,000 ms and ended at 1,045,000 ms gives
            // blockingTimeMs of 45,000.
            long blockingTimeMs = System.currentTimeMillis() - blockStartTimeMillis;
            // Both distances stay 0 when no last location is available at block end.
            float distancePassedWhileBlocked = 0;
            float blockingEndedDistanceFromHome = 0;

            Location blockingEndedLocation = lastLocationProvider.getLastLocation();
            if (blockingEndedLocation != null) {
                blockingEndedDistanceFromHome = LocationUtil.distanceBetween(blockingEndedLocation, home.getLat(), home.getLng());

                if (lastLocation != null) {
                    distancePassedWhileBlocked = LocationUtil.distanceBetween(blockingEndedLocation, lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }

            BringgLog.info("WifiBlockTracker", "blockingTimeMs=" + blockingTimeMs +
                ", distancePassedWhileBlocked=" + distancePassedWhileBlocked +
                ", firstBlockDistanceFromHome=" + firstBlockDistance +
                ", blockingEndedDistanceFromHome=" + blockingEndedDistanceFromHome +
                ", firstBlockingWifiResult=" + firstWifiResult +
                ", currentDetectionResult=" + detectionResult);

            eventReporter.onLeftHomeBlockingEnded(blockingTimeMs,
                distancePassedWhileBlocked,
                firstBlockDistance,
                blockingEndedDistanceFromHome,
                firstWifiResult,
                detectionResult);

            // With the start time back at 0, later results return true straight away because no
            // block is active.
            blockStartTimeMillis = 0;
            firstBlockDistance = 0;
            firstWifiResult = null;
            lastLocation = null;
        }

        return true;
    }
}
