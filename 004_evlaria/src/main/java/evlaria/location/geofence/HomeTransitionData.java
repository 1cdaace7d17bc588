/*
 * Reports a got-home or left-home decision: an immutable holder of the home, the reason and the
 * device state captured at that moment, exposed through TransitionDataProvider so the transition
 * event reporter can read it like any other transition.
 */
package evlaria.location.geofence;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.NetworkState;
import evlaria.controllers.monitored_objects.BatteryState;
import evlaria.controllers.monitored_objects.ChargingState;
import evlaria.location.reporting.TransitionDataProvider;
import evlaria.location.reporting.TransitionEventReporter;
import evlaria.location.wifi.WifiDetectionResult;
import evlaria.models.Home;
import evlaria.reporting.EventReport;
import evlaria.reporting.TransitionEventTranslator;
import evlaria.util.LocationUtil;

/**
 * A got-home or left-home transition as the home detection decided it, with the device state at
 * that moment.
 */
public class HomeTransitionData implements TransitionDataProvider {
    @NonNull public final Home home;
    @NonNull public final String triggerReason;
    @NonNull public final String reasonFromApp;
    @Nullable public final Location location;
    public final int currentActivity;
    public final int carBTConnectionState;
    @NonNull public final BatteryState batteryState;
    @Nullable public final NetworkState networkState;
    @Nullable public final WifiDetectionResult wifiDetectionResult;

    public HomeTransitionData(@NonNull Home home, @NonNull String triggerReason, @NonNull String reasonFromApp,
                              @Nullable Location location, int currentActivity, int carBTConnectionState,
                              @NonNull BatteryState batteryState, @Nullable NetworkState networkState,
                              @Nullable WifiDetectionResult wifiDetectionResult) {
        this.home = home;
        this.triggerReason = triggerReason;
        this.reasonFromApp = reasonFromApp;
        this.location = location;
        this.currentActivity = currentActivity;
        this.carBTConnectionState = carBTConnectionState;
        this.batteryState = batteryState;
        this.networkState = networkState;
        this.wifiDetectionResult = wifiDetectionResult;
    }

    @NonNull
    @Override
    public String getEventName() {
        // The trigger reason doubles as the event name and the transition event name, so both
        // carry whatever string the caller passed.
        return triggerReason;
    }

    @NonNull
    @Override
    public String getTransitionEventName() {
        return triggerReason;
    }

    @Override
    public boolean isHomeTransition() {
        return true;
    }

    @Override
    public int getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public int getCarBTConnectionState() {
        return carBTConnectionState;
    }

    @Override
    public int getBatteryLevel() {
        // Battery level and charging state both come from the one BatteryState captured at
        // construction, so they describe the same moment.
        return batteryState.getLevel();
    }

    @Nullable
    @Override
    public Location getLocation() {
        return location;
    }

    @Nullable
    @Override
    public ChargingState getChargingState() {
        return batteryState.getChargingState();
    }

    @Nullable
    @Override
    public NetworkState getNetworkState() {
        return networkState;
    }

    @Override
    public void addEventParams(@NonNull EventReport.Builder event) {
        // The app's trigger reason and whether the home has beacons are always added; the Wi-Fi
        // and distance parameters only when their data exists.
        event.put(TransitionEventReporter.PARAM_NAME_TRIGGERED_BY, reasonFromApp)
                .put(TransitionEventReporter.PARAM_NAME_BEACON_CONFIG_ENABLED, home.isBeaconEnabled());
        if (wifiDetectionResult != null) {
            // The Wi-Fi result code is turned into its readable in-range name for the report.
            event.put(TransitionEventReporter.PARAM_NAME_WIFI_RANGE_STATE,
                    TransitionEventTranslator.getInWifiRangeName(wifiDetectionResult.getResult()));
        }
        if (location != null) {
            // Distance from the captured location to the home's stored coordinates, computed by
            // LocationUtil; left out when there was no location.
            event.put(TransitionEventReporter.PARAM_NAME_LOCATION_DISTANCE_FROM_HOME,
                    LocationUtil.distanceBetween(location, home.getLat(), home.getLng()));
        }
    }
}
