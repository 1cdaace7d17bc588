/*
 * Turns home arrivals, departures and the end of a blocked departure into analytics event reports.
 * Nothing is sent until setHomeEventReporter supplies a sink, and until then every entry point is
 * a no-op. onGotHome and onLeftHome each sample the network state once. They send one or two
 * transition reports through reportHomeTransition, which snapshots location, activity, car
 * connection and battery at call time. onLeftHomeBlockingEnded builds a single custom event from
 * the measurements gathered while a departure was held back inside wifi range.
 */
package evlaria.location.home;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.NetworkState;
import evlaria.connection.NetworkStateProvider;
import evlaria.controllers.LastLocationProvider;
import evlaria.location.activityDetection.CarHandsFreeConnectionDataProvider;
import evlaria.location.geofence.HomeTransitionData;
import evlaria.location.reporting.TransitionEventReporter;
import evlaria.location.wifi.WifiDetectionResult;
import evlaria.models.Home;
import evlaria.providers.BatteryStateProvider;
import evlaria.providers.ConfigProvider;
import evlaria.providers.UserStatusProvider;
import evlaria.reporting.EventReport;
import evlaria.reporting.EventReporter;
import evlaria.reporting.TransitionEventTranslator;

import java.util.Collections;

public class HomeEventReporter {
    /**
     * Event name and parameter keys for the blocked-departure report; receivers of the report see
     * these exact strings.
     */
    public static final String EVENT_NAME_LEAVE_HOME_INSIDE_WIFI_RANGE = "Leave home inside wifi range";
    public static final String PARAM_NAME_TIME_BLOCKED = "Time blocked";
    public static final String PARAM_NAME_DISTANCE_BLOCKED = "Distance blocked";
    public static final String PARAM_NAME_BLOCK_START_HOME_DISTANCE = "Block start home distance";
    public static final String PARAM_NAME_BLOCK_END_HOME_DISTANCE = "Block end home distance";
    public static final String PARAM_NAME_BLOCK_START_WIFI_STATE = "Block start wifi state";
    public static final String PARAM_NAME_BLOCK_END_WIFI_STATE = "Block end wifi state";

    @NonNull
    public ConfigProvider configProvider;
    @NonNull
    public LastLocationProvider lastLocationProvider;
    @NonNull
    public final UserStatusProvider userStatusProvider;
    @NonNull
    public final CarHandsFreeConnectionDataProvider carHandsFreeConnectionDataProvider;
    @NonNull
    public final BatteryStateProvider batteryStateProvider;
    @NonNull
    public final NetworkStateProvider networkStateProvider;
    /**
     * The output sink. While it is null, onGotHome, onLeftHome and onLeftHomeBlockingEnded drop
     * their events.
     */
    @Nullable
    public EventReporter eventReporter;

    public HomeEventReporter(@NonNull ConfigProvider configProvider,
                             @NonNull LastLocationProvider lastLocationProvider,
                             @NonNull UserStatusProvider userStatusProvider,
                             @NonNull CarHandsFreeConnectionDataProvider carBtStateProvider,
                             @NonNull BatteryStateProvider batteryStateProvider,
                             @NonNull NetworkStateProvider networkStateProvider) {
        this.configProvider = configProvider;
        this.lastLocationProvider = lastLocationProvider;
        this.userStatusProvider = userStatusProvider;
        this.carHandsFreeConnectionDataProvider = carBtStateProvider;
        this.batteryStateProvider = batteryStateProvider;
        this.networkStateProvider = networkStateProvider;
    }

    /**
     * Can be called again to swap the sink, or with null to mute reporting.
     */
    public void setHomeEventReporter(@Nullable EventReporter homeEventReporter) {
        this.eventReporter = homeEventReporter;
    }

    /**
     * A new TransitionEventReporter is built on each call around the current sink, so a later swap
     * of the sink takes effect on the next event.
     */
    public void onGotHome(@NonNull Home home, @NonNull String reasonFromApp, @Nullable WifiDetectionResult wifiDetectionResult) {
        if (eventReporter != null) {
            TransitionEventReporter transitionEventReporter = new TransitionEventReporter(eventReporter, configProvider);
            // The network state is read once, so both reports from one arrival carry the same
            // value.
            NetworkState currentNetworkState = networkStateProvider.getCurrentNetworkState();
            reportHomeTransition(home, "Got home", reasonFromApp, wifiDetectionResult, transitionEventReporter, currentNetworkState);

            // The extra beacon report needs both a beacon-enabled home and the exact reason
            // "beacon". A beacon home reached for any other reason gets only the plain "Got home"
            // report.
            if (home.isBeaconEnabled() && "beacon".equals(reasonFromApp)) {
                reportHomeTransition(home, "Got Home By Beacon", reasonFromApp, wifiDetectionResult, transitionEventReporter, currentNetworkState);
            }
        }
    }

    /**
     * Mirrors onGotHome, but the second report here depends only on the home having beacons
     * enabled.
     */
    public void onLeftHome(@NonNull Home home, @NonNull String reasonFromApp, @Nullable WifiDetectionResult wifiDetectionResult) {
        if (eventReporter != null) {
            TransitionEventReporter transitionEventReporter = new TransitionEventReporter(eventReporter, configProvider);
            NetworkState currentNetworkState = networkStateProvider.getCurrentNetworkState();
            reportHomeTransition(home, "Left home", reasonFromApp, wifiDetectionResult, transitionEventReporter, currentNetworkState);

            // Unlike the arrival case, the reason is not checked, so every departure from a
            // beacon-enabled home yields two reports.
            if (home.isBeaconEnabled()) {
                reportHomeTransition(home, "Left Beacon Enabled Home", reasonFromApp, wifiDetectionResult,
                        transitionEventReporter, currentNetworkState);
            }
        }
    }

    /**
     * The time and distances are passed through as given. The two wifi results are reduced to
     * their in-range names, and the current activity is sampled when the report is built.
     */
    public void onLeftHomeBlockingEnded(long timeBlocked,
                                        float distancePassedWhileBlocked,
                                        float blockStartDistanceFromHome,
                                        float blockEndDistanceFromHome,
                                        @NonNull WifiDetectionResult blockedWifiDetectionResult,
                                        @NonNull WifiDetectionResult currentRangeDetectResult) {
        if (eventReporter != null) {
            EventReport blockingEndedEventReport = new EventReport.Builder(EVENT_NAME_LEAVE_HOME_INSIDE_WIFI_RANGE)
                    .put(PARAM_NAME_TIME_BLOCKED, timeBlocked)
                    .put(PARAM_NAME_DISTANCE_BLOCKED, distancePassedWhileBlocked)
                    .put(PARAM_NAME_BLOCK_START_HOME_DISTANCE, blockStartDistanceFromHome)
                    .put(PARAM_NAME_BLOCK_END_HOME_DISTANCE, blockEndDistanceFromHome)
                    .put(PARAM_NAME_BLOCK_START_WIFI_STATE, TransitionEventTranslator.getInWifiRangeName(blockedWifiDetectionResult.getResult()))
                    .put(PARAM_NAME_BLOCK_END_WIFI_STATE, TransitionEventTranslator.getInWifiRangeName(currentRangeDetectResult.getResult()))
                    .put("Current Activity", TransitionEventTranslator.getActivityName(userStatusProvider.getCurrentUserActivity(), carHandsFreeConnectionDataProvider.getCarBTConnectionState()))
                    .build();


            // The event is sent as a one-element list through the same sink the transition reports
            // use.
            eventReporter.report(Collections.singletonList(blockingEndedEventReport));
        }
    }

    /**
     * Can be called directly, but the caller then supplies the TransitionEventReporter and network
     * state itself. No null check on the sink is made here.
     */
    public final void reportHomeTransition(@NonNull Home home, @NonNull String triggerReason, @NonNull String reasonFromApp,
                                      @Nullable WifiDetectionResult wifiDetectionResult,
                                      TransitionEventReporter transitionEventReporter,
                                      NetworkState currentNetworkState) {

        // Location, activity, car connection and battery are read from the providers at this
        // moment. Two calls made back to back can therefore differ in those fields even when the
        // network state is shared.
        transitionEventReporter.reportTransitionEvent(
            new HomeTransitionData(home,
                    triggerReason,
                    reasonFromApp,
                    lastLocationProvider.getLastLocation(),
                    userStatusProvider.getCurrentUserActivity(),
                    carHandsFreeConnectionDataProvider.getCarBTConnectionState(),
                    batteryStateProvider.getBatteryState(),
                    currentNetworkState,
                    wifiDetectionResult), 0, 0);
    }

}
