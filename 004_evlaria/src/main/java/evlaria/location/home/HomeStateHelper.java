/*
 * Tracks whether the user is at home. It uses two inputs: geofence regions registered with the
 * smart-alert manager, and periodic checks of incoming location fixes. initUserHomeState loads the
 * home geofences from the manager, registers each enter or exit fence as a monitored region, and
 * may trigger an enter evaluation. Each region's callback goes through onRegionTriggered, which
 * forwards only transitions that change the current home state. onLocationChanged throttles fixes
 * by time and accuracy, then starts beacon scanning near beacon homes and raises an exit alert
 * when an in-home user is outside the home radius. resetHomeStateAfterConfigChange re-registers
 * fences only when the geofence set changed. homeGeofences holds the last loaded set for that
 * comparison.
 */
package evlaria.location.home;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.LocationListener;

import evlaria.location.beacon.BeaconScanner;
import evlaria.location.geofence.BringgGeofence;
import evlaria.location.geofence.HomeGeofence;
import evlaria.location.regiondetection.MonitoredRegion;
import evlaria.location.regiondetection.SmartAlert;
import evlaria.location.regiondetection.SmartAlertManager;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.models.Home;
import evlaria.providers.ConfigProvider;
import evlaria.providers.GeofenceRegistrationProvider;
import evlaria.util.LocationUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HomeStateHelper implements LocationListener {

    /**
     * Minimum gap between location checks. Two minutes apply when the configuration enables
     * beacons, five minutes otherwise.
     */
    public static final long fallbackIntervalMs = TimeUnit.MINUTES.toMillis(5);
    public static final long beaconIntervalMs = TimeUnit.MINUTES.toMillis(2);

    public final HomeBaseGeofenceManager homeGeofenceManager;
    public final ConfigProvider configProvider;
    public final SmartAlertManager smartAlertManager;
    @NonNull
    public final BeaconScanner beaconScanner;
    @NonNull
    public final GeofenceRegistrationProvider geofenceRegistrationProvider;
    @NonNull
    public List<HomeGeofence> homeGeofences;

    /**
     * Time of the last accepted check, taken from location fix times. Zero means no fix has been
     * seen yet.
     */
    public long lastVerificationTs;

    public HomeStateHelper(@NonNull HomeBaseGeofenceManager homeGeofenceManager,
                           @NonNull ConfigProvider configProvider,
                           @NonNull SmartAlertManager smartAlertManager,
                           @NonNull BeaconScanner beaconScanner,
                           @NonNull GeofenceRegistrationProvider geofenceRegistrationProvider) {
        homeGeofences = new ArrayList<>();
        this.homeGeofenceManager = homeGeofenceManager;
        this.configProvider = configProvider;
        this.smartAlertManager = smartAlertManager;
        this.beaconScanner = beaconScanner;
        this.geofenceRegistrationProvider = geofenceRegistrationProvider;
    }

    /**
     * The accuracy shrinks the allowed distance by half its value. With a radius of 100 and an
     * accuracy of 20, the limit is 90, so a fix 85 away counts as inside and one 95 away does not.
     */
    public static boolean isLocationWithinHomeRadius(@NonNull Location location, @NonNull Home home, int radius) {
        return LocationUtil.distanceBetween(location, home.getLat(), home.getLng()) < (radius - location.getAccuracy() / 2);
    }

    /**
     * Each region callback lands here. Exit transitions are judged first, and an enter is judged
     * only when the exit check did not already decide to update.
     */
    private void onRegionTriggered(HomeGeofence geofence) {
        boolean shouldUpdate = false;
        // An exit on a home fence counts only if the user is in that home or has a pending
        // fallback item for it. An exit on a beacon-service fence counts only while the user is in
        // the home area.
        if (geofence.isExitTransition()) {
            String requestId = geofence.getRequestId();
            long homeId = geofence.getHomeId();

            if (homeGeofenceManager.isExitHomeGeofence(requestId)) {
                // an exit only matters while at home or with a pending fallback item
                shouldUpdate = homeGeofenceManager.hasPendingFallbackItemFromHome(homeId) || homeGeofenceManager.isInHome(homeId);
            } else if (homeGeofenceManager.isExitHomeGeofenceForBeaconService(requestId)) {
                // an exit only matters while in the home area
                shouldUpdate = homeGeofenceManager.isAtHomeArea(homeId);
            }
        }

        // An enter counts only when the user is not already in the matching state, so repeated
        // enters are dropped.
        if (!shouldUpdate) {
            if (geofence.isEnterTransition()) {
                String requestId = geofence.getRequestId();
                long homeId = geofence.getHomeId();

                if (homeGeofenceManager.isEnteredHomeGeofence(requestId)) {
                    // an enter only matters while not at home and without a pending fallback item
                    shouldUpdate = !homeGeofenceManager.hasPendingFallbackItemFromHome(homeId) && !homeGeofenceManager.isInHome(homeId);
                } else if (homeGeofenceManager.isEnteredHomeGeofenceForBeaconService(requestId)) {
                    // an enter only matters while outside the home area
                    shouldUpdate = !homeGeofenceManager.isAtHomeArea(homeId);
                }
            }
        }

        // The transition label is used only for logging. The geofence itself is wrapped as a GPS
        // geofence and handed to the smart-alert manager, which acts on it.
        if (shouldUpdate) {
            String transition;
            if (geofence.isEnterTransition()) {
                transition = "enter";
            } else if (geofence.isExitTransition()) {
                transition = "exit";
            } else {
                transition = "unknown";
            }
            String reason = "on region "
                    + transition
                    + " for "
                    + geofence.getRequestId();

            BringgLog.info("HomeStateHelper", "home " + transition + " monitored region trigger geofence for " + geofence);
            BringgGeofence triggeredGeofence = BringgGeofence.Companion.gpsGeofence(geofence);
            smartAlertManager.onGeofenceTriggered(triggeredGeofence);
        }
    }

    /**
     * Fixes are handled only once per verification interval and only at high accuracy. Each
     * accepted fix checks every home in the manager's list.
     */
    @Override
    public void onLocationChanged(@Nullable final Location location) {
        if (location == null) {
            return;
        }

        long locationTs = location.getTime();
        boolean isTimeToVerify;

        // The first fix only seeds the clock. For example, with a seed at 0 and beacons enabled, a
        // fix at 3 minutes is checked. Without beacons, checks wait until 5 minutes have passed.
        if (lastVerificationTs == 0) {
            lastVerificationTs = locationTs;
            isTimeToVerify = false;
        } else {
            long timePassedFromLastVerification = locationTs - lastVerificationTs;
            long verificationIntervalMs = configProvider.getConfiguration().hasBeaconEnabled()
                ? beaconIntervalMs
                : fallbackIntervalMs;

            isTimeToVerify = timePassedFromLastVerification >= verificationIntervalMs;
        }

        if (!isTimeToVerify) {
            return;
        }

        // A fix that is too inaccurate returns before lastVerificationTs moves, so the next
        // accurate fix is checked right away and does not wait another interval.
        if (location.getAccuracy() > configProvider.getConfiguration().getSmartAlertConfig().getHighAccuracy()) {
            BringgLog.debug("HomeStateHelper", "no verification, location accuracy is " + location.getAccuracy());
            return;
        }

        lastVerificationTs = locationTs;

        List<Home> homes = homeGeofenceManager.getHomeList();
        for (Home home : homes) {
            // Beacon homes use the radius from their beacon config. A fix inside it marks the user
            // near home and starts scanning. Between the inner and outer bounds, for example 90 to
            // 110 with radius 100 and accuracy 20, nothing happens.
            if (home.isBeaconEnabled()) {
                int safeGeofenceRadiusForBeacon = home.getBeaconConfig().getSafeGeofenceRadiusForBeacon();

                if (isLocationWithinHomeRadius(location, home, safeGeofenceRadiusForBeacon)) {
                    homeGeofenceManager.onNearHome("by verification", home);
                    beaconScanner.startBeaconServiceIfNeeded(home);
                } else if (LocationUtil.distanceBetween(location, home.getLat(), home.getLng()) > (safeGeofenceRadiusForBeacon + location.getAccuracy() / 2)) {
                    BringgLog.info(LogTag.NEAR_HOME, "home state helper got location update outside home" + homeGeofenceManager.printHomeStatesLog());
                }
            }

            // user left home, unless the exit alert is already ongoing
            if (homeGeofenceManager.isInHome(home) && !homeGeofenceManager.isWithinHomeRadius(location)) {
                // The alert id is derived from the home id. This check keeps a second exit trigger
                // from firing while one for this home is still running.
                final String alertRegionId = "home_exit_" + home.getId();
                boolean alertWasTriggered = smartAlertManager.hasOngoingAlert(alertRegionId);
                if (!alertWasTriggered) {
                    BringgLog.info(LogTag.LEFT_HOME, "manually set; last location: " + location.getLatitude() + ", " + location.getLongitude() + ": " + location.getAccuracy());
                    smartAlertManager.onTriggerForExitRegion(SmartAlert.TRIGGER_TYPE_VERIFICATION);
                }
            }
        }
    }

    /**
     * Registers all home fences first, so they are in place even when the location is missing or
     * too inaccurate to act on.
     */
    public void initUserHomeState(@Nullable Location curLocation) {

        BringgLog.info("HomeStateHelper", "initUserHomeState");

        homeGeofenceManager.initHomeStates();

        // Every region from this call expires at the same moment: now plus the configured
        // monitoring time for shift start.
        final long expirationDate = System.currentTimeMillis() +
                configProvider.getConfiguration().getTimeToMonitorHomeAtShiftStart();

        homeGeofences = homeGeofenceManager.getHomeGeofences();

        // Enter-type fences are registered with refType 1 and exit-type fences with refType 2. Any
        // other fence is skipped.
        for (HomeGeofence geofence : homeGeofences) {
            String requestId = geofence.getRequestId();

            if (homeGeofenceManager.isEnteredHomeGeofence(requestId) ||
                    homeGeofenceManager.isEnteredHomeGeofenceForBeaconService(requestId)) {
                smartAlertManager.addMonitoredRegion(createMonitoredRegion(1, expirationDate, geofence));
            } else if (homeGeofenceManager.isExitHomeGeofence(requestId) ||
                    homeGeofenceManager.isExitHomeGeofenceForBeaconService(requestId)) {
                smartAlertManager.addMonitoredRegion(createMonitoredRegion(2, expirationDate, geofence));
            }
        }

        // The location only decides whether to trigger the enter evaluation and is not passed to
        // it. A null value or accuracy worse than the bad-accuracy threshold leaves the regions
        // registered but untriggered.
        if (curLocation == null) {
            BringgLog.error("HomeStateHelper", "initUserHomeState: ignored location is null");
            return;
        }

        final boolean accuracyIsGoodEnough =
                curLocation.getAccuracy() <= configProvider.getConfiguration().getSmartAlertConfig().getBadAccuracy();

        if (!accuracyIsGoodEnough) {
            BringgLog.error("HomeStateHelper", "initUserHomeState: ignored location=" + curLocation + ", accuracy is " + curLocation.getAccuracy());
            return;
        }

        smartAlertManager.onTriggerForEnterRegion(SmartAlert.TRIGGER_TYPE_LOCATION);
    }

    /**
     * Synchronized so that overlapping config changes cannot interleave the compare, the re-init
     * and the beacon decision.
     */
    public synchronized void resetHomeStateAfterConfigChange(@Nullable Location lastKnowLocation) {
        List<HomeGeofence> newGeofences = homeGeofenceManager.getHomeGeofences();
        int newProposedGeofencesSize = newGeofences.size();

        BringgLog.info("HomeStateHelper", "got config change, new home geofences config size=" + newProposedGeofencesSize);

        // A size change forces a re-init. Otherwise the two lists are compared as sets, which
        // ignores order and duplicates and relies on HomeGeofence equality. After
        // initUserHomeState, homeGeofences holds the new list, and that list is the one
        // registered.
        if (newGeofences.size() != homeGeofences.size()) {
            initUserHomeState(lastKnowLocation);
            geofenceRegistrationProvider.addGeofences(homeGeofences);
        } else {
            Set<HomeGeofence> oldHomeGeofences = new HashSet<>(homeGeofences);
            Set<HomeGeofence> newHomeGeofences = new HashSet<>(newGeofences);
            if (newHomeGeofences.equals(oldHomeGeofences)) {
                BringgLog.info("HomeStateHelper", "ignoring config change, home geofences are the same, size=" + newGeofences.size());
            } else {
                initUserHomeState(lastKnowLocation);
                geofenceRegistrationProvider.addGeofences(homeGeofences);
            }
        }

        // Without a location, the beacon scanner is left exactly as it was.
        if (lastKnowLocation == null) {
            BringgLog.warn("HomeStateHelper", "got config change, current location is null");
            return;
        }

        List<Home> homes = homeGeofenceManager.getHomeList();
        // The first beacon home within range starts its scanner and ends the method. So stopping
        // is reached only when no beacon home contains the location, including when no home has
        // beacons enabled.
        for (Home home : homes) {
            if (home.isBeaconEnabled()) {
                int safeGeofenceRadiusForBeacon = home.getBeaconConfig().getSafeGeofenceRadiusForBeacon();

                if (isLocationWithinHomeRadius(lastKnowLocation, home, safeGeofenceRadiusForBeacon)) {
                    BringgLog.info(LogTag.BEACON_SCAN_START, "configuration change - starting beacon detection for home=" + home);
                    beaconScanner.startBeaconServiceIfNeeded(home);
                    return;
                }
            }
        }
        BringgLog.info(LogTag.BEACON_SCAN_START, "configuration change - stopping beacon detection all homes are out of range");
        beaconScanner.stopBeaconService();
    }


    @NonNull
    public final MonitoredRegion createMonitoredRegion(int refType, long expirationDate, @NonNull HomeGeofence geofence) {
        return new MonitoredRegion(
                geofence.getRequestId(),
                refType,
                geofence.getLatitude(),
                geofence.getLongitude(),
                (int) geofence.getRadius(),
                expirationDate,
                false,
                () -> onRegionTriggered(geofence)
        );
    }
}
