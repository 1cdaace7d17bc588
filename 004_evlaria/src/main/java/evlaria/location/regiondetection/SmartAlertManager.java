/*
 * Detects arrivals at and departures from task waypoints and home geofences. It keeps one
 * SmartAlert per geofence request id in smartAlerts and feeds each one device context. Triggers
 * come from geofence events, car Bluetooth connect and disconnect, and the enter and exit trigger
 * calls; each builds a SmartAlertData snapshot and starts an alert through
 * generateSmartAlertAndStart. Location fixes go to a computation executor, which steps every
 * running alert, retries home checkout and scans the ad-hoc monitored regions. When an alert
 * decides, onSmartAlertHandled removes it and sends the result to the home manager or the task
 * callback; exit alerts also get a delayed checkout recheck on the main looper.
 */
package evlaria.location.regiondetection;

import app.analytics.StepsReportTask;

import android.bluetooth.BluetoothDevice;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.gson.JsonObject;

import evlaria.bluetooth.CarBTStateChangedListener;
import evlaria.connection.NetworkStateProvider;
import evlaria.connection.http.api.AnalyticsApi;
import evlaria.controllers.LastLocationProvider;
import evlaria.controllers.monitored_objects.BatteryState;
import evlaria.location.DebuggingHomeDetectionListener;
import evlaria.location.activityDetection.CarHandsFreeConnectionDataProvider;
import evlaria.location.geofence.BringgGeofence;
import evlaria.location.geofence.HomeEventTransitionData;
import evlaria.location.geofence.HomeGeofence;
import evlaria.location.geofence.TaskGeofence;
import evlaria.location.geofence.TaskGeofenceEventCallback;
import evlaria.location.home.HomeBaseGeofenceManager;
import evlaria.location.home.HomeGeofenceState;
import evlaria.location.regiondetection.rules.GeofenceRuleVerifier;
import evlaria.location.reporting.TransitionEventReporter;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.models.BringgConfiguration;
import evlaria.models.Home;
import evlaria.models.Merchant;
import evlaria.models.Task;
import evlaria.models.Waypoint;
import evlaria.providers.BatteryStateProvider;
import evlaria.providers.ChargingStatusProvider;
import evlaria.providers.ConfigProvider;
import evlaria.providers.TaskProvider;
import evlaria.providers.UserStatusProvider;
import evlaria.reporting.EventReporter;
import evlaria.util.BluetoothStateProvider;
import evlaria.util.Executors;
import evlaria.util.LocationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One object serves as the alert container, the location listener, the car Bluetooth listener and
 * the decision callback handed to every SmartAlert it creates, so alerts report their outcome back
 * into this class.
 */
public class SmartAlertManager implements SmartAlertContainer, LocationListener, SmartAlertDecisionCallback, CarBTStateChangedListener {

    private static final String TAG = "SmartAlertManager";

    /**
     * Running alerts keyed by geofence request id. Each start path checks hasOngoingAlert first,
     * and put would replace an earlier entry, so there is at most one alert per id. It is a
     * concurrent map because processLocation iterates it on the computation executor while other
     * methods add and remove entries.
     */
    public final ConcurrentHashMap<String, SmartAlert> smartAlerts = new ConcurrentHashMap<>();
    public final UserStatusProvider userStatusProvider;
    public final ChargingStatusProvider chargingStatusProvider;
    @NonNull
    public final BatteryStateProvider batteryStateProvider;
    public LastLocationProvider lastLocationProvider;
    public TaskProvider taskProvider;
    public HomeBaseGeofenceManager homeBaseGeofenceManager;
    public AnalyticsApi analyticsApi;
    public ConfigProvider configProvider;
    public TaskGeofenceEventCallback taskGeofenceEventCallback;
    /**
     * A copy-on-write set lets listeners be added or removed while the notification loops iterate
     * over it, without a ConcurrentModificationException.
     */
    public final Set<DebuggingHomeDetectionListener> debuggingHomeDetectionListeners = new CopyOnWriteArraySet<>();
    public SmartAlertSuspicionCallback suspicionCallback;
    /**
     * Ad-hoc circular regions, checked only on accurate fixes in processLocation. Expired entries
     * are pruned lazily there, and regions marked monitor-once are removed after they fire.
     */
    public ConcurrentHashMap<String, MonitoredRegion> monitoredRegions;
    /**
     * Created lazily on the main looper by scheduleCheckoutValidation, so it stays null until the
     * first exit alert or direct call.
     */
    public Handler handler;

    @Nullable
    public EventReporter eventReporter;

    @NonNull
    public final CarHandsFreeConnectionDataProvider carHandsFreeConnectionDataProvider;

    @NonNull
    public final NetworkStateProvider networkStateProvider;

    @NonNull
    public final Executors executors;

    /**
     * Only stores the collaborators; handler and eventReporter stay null until first needed or
     * set.
     */
    public SmartAlertManager(UserStatusProvider userStatusProvider, final LastLocationProvider lastLocationProvider, AnalyticsApi analyticsApi, TaskProvider provider, ConfigProvider configProvider,
                             HomeBaseGeofenceManager homeGeofenceManager, TaskGeofenceEventCallback taskGeofenceEventCallback,
                             GeofenceRuleVerifier ruleVerifier, SmartAlertSuspicionCallback suspicionCallback, ChargingStatusProvider chargingStatusProvider,
                             @NonNull CarHandsFreeConnectionDataProvider carBtStateProvider, @NonNull NetworkStateProvider networkStateProvider,
                             @NonNull BatteryStateProvider batteryStateProvider, @NonNull Executors executors
                             ) {
        this.userStatusProvider = userStatusProvider;
        this.lastLocationProvider = lastLocationProvider;
        this.analyticsApi = analyticsApi;
        this.chargingStatusProvider = chargingStatusProvider;
        this.configProvider = configProvider;
        this.batteryStateProvider = batteryStateProvider;
        this.taskProvider = provider;
        this.homeBaseGeofenceManager = homeGeofenceManager;
        this.taskGeofenceEventCallback = taskGeofenceEventCallback;
        this.suspicionCallback = suspicionCallback;
        this.executors = executors;
        this.monitoredRegions = new ConcurrentHashMap<>();
        this.carHandsFreeConnectionDataProvider = carBtStateProvider;
        this.networkStateProvider = networkStateProvider;

        // Registered through a static setter on SmartAlert rather than passed to each alert
        // created here.
        SmartAlert.setRuleVerifier(ruleVerifier);
    }

    /**
     * Runs on the computation executor for each fix. A missing lastLocationProvider, or a latitude
     * or longitude that LocationUtil rejects, drops the fix entirely, including the debug listener
     * notification. Otherwise it steps the running alerts, then, for accurate fixes only, runs
     * home checkout and the monitored regions, and finally notifies the debug listeners.
     */
    private void processLocation(Location location) {
        boolean shouldNotifyLocationToActivityDetection;
        if (lastLocationProvider == null) {
            shouldNotifyLocationToActivityDetection = false;
            BringgLog.error(TAG, "shouldn't notify. activityChangedEventHandler is null");
        } else if (!LocationUtil.isValidCoordinate(location.getLatitude()) || !LocationUtil.isValidCoordinate(location.getLongitude())) {
            shouldNotifyLocationToActivityDetection = false;
            BringgLog.error(TAG, "invalid location. lat = " + location.getLatitude() + " lng = " + location.getLongitude());
        } else {
            shouldNotifyLocationToActivityDetection = true;
        }

        if (shouldNotifyLocationToActivityDetection) {
            // Shared context is read once per fix before the loop, so every alert in this pass
            // sees the same activity, charger, car Bluetooth, battery and Bluetooth state.
            if (!smartAlerts.isEmpty()) {
                int activityType = userStatusProvider.getCurrentUserActivity();
                int confidenceLevel = userStatusProvider.getCurrentActivityConfidenceLevel();
                long lastTimeActivityChanged = userStatusProvider.getLastTimeActivityChanged();
                SmartAlertActivityData activityData = new SmartAlertActivityData(activityType, confidenceLevel, lastTimeActivityChanged);
                long lastChargerConnectedAt = chargingStatusProvider.getLastChargerConnectedAt();
                long lastChargerDisconnectedAt = chargingStatusProvider.getLastChargerDisconnectedAt();
                int carBTConnectionState = carHandsFreeConnectionDataProvider.getCarBTConnectionState();
                JsonObject deviceDataJson = userStatusProvider.getDeviceDataJson();
                BatteryState batteryState = batteryStateProvider.getBatteryState();
                boolean bluetoothEnabled = BluetoothStateProvider.isBluetoothEnabled();

                for (Map.Entry<String, SmartAlert> entry : smartAlerts.entrySet()) {
                    final SmartAlert smartAlert = entry.getValue();
                    if (smartAlert != null) {
                        // Each step is marked TRIGGER_TYPE_LOCATION but copies
                        // originallyTriggeredBy from the alert, so later steps still carry the
                        // trigger that started it.
                        SmartAlertData.Builder builder = new SmartAlertData.Builder()
                                .location(location)
                                .activityData(activityData)
                                .triggerType(SmartAlert.TRIGGER_TYPE_LOCATION)
                                .originallyTriggeredBy(smartAlert.originallyTriggeredBy)
                                .geofence(smartAlert.getGeofence())
                                .lastConnectedToChargerAt(lastChargerConnectedAt)
                                .lastDisconnectedToChargerAt(lastChargerDisconnectedAt)
                                .detectedInCar(carBTConnectionState)
                                .deviceDataJson(deviceDataJson)
                                .batteryLevel(batteryState.getLevel())
                                .chargingState(batteryState.getChargingState())
                                .deviceBluetoothEnabled(bluetoothEnabled)
                                ;

                        BringgGeofence geofence = smartAlert.getGeofence();
                        // Home alerts also carry the beacon setting of their home; a home not
                        // found by geofence id counts as beacon disabled.
                        if(geofence.isHomeGeofence()){
                            Home geofenceHome = homeBaseGeofenceManager.getHomeByGeofenceId(((HomeGeofence) geofence).getRequestId());
                            builder.beaconConfigEnabled(geofenceHome != null && geofenceHome.isBeaconEnabled());
                        }

                        builder.networkState(networkStateProvider.getCurrentNetworkState());

                        // If this step leads to onSmartAlertHandled or onSmartAlertCanceled, the
                        // entry is removed during the loop; the weakly consistent iterator of
                        // ConcurrentHashMap allows that without failing.
                        smartAlert.evaluateStep(builder.build());
                    } else {
                        BringgLog.error(TAG, "notifyLocationChanged: smartAlert is null. key = " + entry.getKey());
                    }
                }
            }
            // The accuracy check and region scan run once per fix; only the home checkout runs
            // per home.
            // Fixes worse than the configured bad accuracy skip the home checkout and region
            // checks.
            if(location.getAccuracy() <= configProvider.getConfiguration().getSmartAlertConfig().getBadAccuracy()){
                for (Home home : homeBaseGeofenceManager.getHomeList()){
                    // triggerHomeCheckOut scans every home geofence itself, so if the user is in
                    // two homes it runs twice for the fix; its hasOngoingAlert check stops the
                    // second pass from starting duplicate alerts.
                    if(isInHome(home)) {
                        triggerHomeCheckOut(SmartAlert.TRIGGER_TYPE_LOCATION, location);
                    }
                }

                if (!monitoredRegions.isEmpty()) {
                    // now is read once, so every region in the pass is compared against the same
                    // instant; a region whose expiration time is before it is dropped without
                    // firing.
                    long now = System.currentTimeMillis();
                    Iterator<MonitoredRegion> iterator = this.monitoredRegions.values().iterator();
                    while (iterator.hasNext()) {
                        MonitoredRegion monitoredRegion = iterator.next();
                        if (monitoredRegion.getExpirationTime() < now) {
                            // Removing through the values iterator of the ConcurrentHashMap
                            // removes the mapping from monitoredRegions itself.
                            iterator.remove();
                        } else {
                            float distance = LocationUtil.distanceBetween(location, monitoredRegion.getLat(), monitoredRegion.getLng());
                            int radius = monitoredRegion.getRadius();
                            int transitionType = monitoredRegion.getTransitionType();
                            // 1 = enter, 2 = exit
                            if (transitionType == 1 && distance < radius) {
                                monitoredRegion.getOnRegionChangedCallback().onRegionChanged();
                                if (monitoredRegion.isMonitorOnce()) {
                                    iterator.remove();
                                }
                            } else if (transitionType == 2 && distance > radius) {
                                monitoredRegion.getOnRegionChangedCallback().onRegionChanged();
                                if (monitoredRegion.isMonitorOnce()) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
            }


            // Debug listeners get every valid fix, including ones skipped above for bad accuracy.
            for (DebuggingHomeDetectionListener debuggingHomeDetectionListener : debuggingHomeDetectionListeners) {
                debuggingHomeDetectionListener.onLocationChanged(location);
            }
        }
    }

    /**
     * Suppression applies only while the home geofence is in its entered state. An alert is then
     * skipped if the manager already has the user in that home or holds a pending fallback item
     * for it. In any other geofence state this returns false, even when the user is in that home.
     */
    public final boolean isHomeAlertSuppressed(final long homeId, final String geofenceId) {
        if (!homeBaseGeofenceManager.isEnteredHomeGeofence(geofenceId)) {
            return false;
        }

        if (homeBaseGeofenceManager.isInHome(homeId)) {
            BringgLog.info(LogTag.GEOFENCE_TRIGGERED,
                    "already at home, geofenceId: " + geofenceId);
            return true;
        }

        if (homeBaseGeofenceManager.hasPendingFallbackItemFromHome(homeId)) {
            BringgLog.info(LogTag.GEOFENCE_TRIGGERED,
                    "has pending fallback, geofenceId: " + geofenceId);
            return true;
        }

        return false;
    }

    /**
     * A null waypoint is never eligible. For check-in, the waypoint must be started and must not
     * be checked in, done, or set to ignore auto check-in. For checkout, it must be checked in and
     * must not be done or set to ignore auto checkout. For example, a started, checked-in and
     * unfinished waypoint qualifies for checkout but not for check-in.
     */
    public final boolean isWaypointEligible(@Nullable final Waypoint waypoint, final boolean checkInMode) {

        return checkInMode ? (waypoint != null && waypoint.isStarted() && !waypoint.isCheckedIn() && !waypoint.isDone() && !waypoint.isIgnoreAutoCheckIn())
                : (waypoint != null && waypoint.isCheckedIn() && !waypoint.isDone() && !waypoint.isIgnoreAutoCheckout());
    }

    /**
     * After delayMillis on the main looper, this rechecks a checkout apart from the alert's own
     * steps. If the task waypoint is still checked in and the last fix is both accurate enough and
     * far enough from the geofence center, the checkout is reported as handled with a three-minute
     * algorithm run. Non-task geofences keep both ids at 0, so the task lookup uses id 0.
     */
    public final void scheduleCheckoutValidation(final @NonNull BringgGeofence geofence, long delayMillis, @NonNull final SmartAlertData smartAlertData) {

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Posting to a main-looper handler means the check runs on the main thread, whatever
        // thread scheduled it.
        handler.postDelayed(() -> {

            long taskId = 0;
            long waypointId = 0;
            if (geofence.isTaskGeofence()){
                TaskGeofence taskGeofence = (TaskGeofence) geofence;
                taskId = taskGeofence.getTaskId();
                waypointId = taskGeofence.getWayPointId();
            }
            Task task = taskProvider.getTaskById(taskId);

            // A task or waypoint that no longer exists, or a waypoint already checked out by other
            // means, ends the check silently.
            if (task == null) return;

            Waypoint wayPoint = task.getWayPointById(waypointId);
            if (wayPoint == null || !wayPoint.isCheckedIn()) {
                // waypoint is missing or not checked in
                return;
            }

            Location userLocation = lastLocationProvider.getLastLocation();
            if (userLocation != null) {
                // Copying the user fix gives a Location that differs only in latitude and
                // longitude and serves as the geofence center for distanceTo.
                Location waypointLocation = new Location(userLocation);
                waypointLocation.setLatitude(geofence.getLatitude());
                waypointLocation.setLongitude(geofence.getLongitude());

                int checkoutGeofenceRadius = configProvider.getConfiguration().getCheckoutGeofenceRadius();
                float distanceFromWaypoint = userLocation.distanceTo(waypointLocation);
                // Example: a checkout radius of 200 and a bad accuracy of 100 give a limit of 100.
                // A fix with accuracy 60 that lies 250 m from the center passes. An accuracy of
                // 120, or a distance of 150, fails, and nothing happens: the running alert is left
                // alone.
                float maxAllowedAccuracyMeters = Math.min(checkoutGeofenceRadius, configProvider.getConfiguration().getSmartAlertConfig().getBadAccuracy());
                if (userLocation.getAccuracy() <= maxAllowedAccuracyMeters && distanceFromWaypoint >= checkoutGeofenceRadius) {
                    smartAlertData.setTotalAlgorithmRun(180000L); // total algorithm run is 3 minutes
                    // With the 180000 ms delay used by generateSmartAlertAndStart, this back-dated
                    // timestamp falls near the moment the alert started. onSmartAlertHandled also
                    // removes any alert still running for this geofence id.
                    onSmartAlertHandled(geofence, System.currentTimeMillis() - 180000L, smartAlertData);
                }
            }
        }, delayMillis);
    }

    @Override
    public void onLocationChanged(@NonNull final Location location) {
        // The listener callback only hands the fix over, so alert evaluation never runs on the
        // thread that delivers locations.
        executors.computation().execute(() -> processLocation(location));
    }

    @Override
    public void onSmartAlertHandled(@NonNull BringgGeofence geofence, long ts, @NonNull SmartAlertData smartAlertData) {
        BringgLog.debug(TAG, "handleGeofenceAlert for " + geofence.getRequestId());
        removeSmartAlert(geofence.getRequestId());

        if (geofence.isHomeGeofence()) {
            HomeGeofence homeGeofence = (HomeGeofence) geofence;
            long homeId = homeGeofence.getHomeId();
            boolean wasInHome = homeBaseGeofenceManager.isInHome(homeId);

            long totalAlgorithmRun = smartAlertData.getTotalAlgorithmRun();
            HomeGeofenceState homeGeofenceState = homeBaseGeofenceManager.handleHomeGeofence(homeGeofence.getRequestId(), homeId, ts, totalAlgorithmRun , homeGeofence.getTriggerType());

            // For example, not in home before and in home after is an arrival and gets reported;
            // in home both times reports nothing.
            if (wasInHome != homeBaseGeofenceManager.isInHome(homeId)) {

                if (eventReporter != null){
                    final HomeEventTransitionData transitionData = new HomeEventTransitionData(homeBaseGeofenceManager.getHomeById(homeId), homeGeofence, smartAlertData, homeGeofenceState);
                    final TransitionEventReporter transitionEventReporter = new TransitionEventReporter(eventReporter, configProvider);
                    transitionEventReporter.reportTransitionEvent(transitionData,0,0);
                }

                for (DebuggingHomeDetectionListener debuggingHomeDetectionListener : debuggingHomeDetectionListeners) {
                    debuggingHomeDetectionListener.onSmartAlertHandled(homeGeofenceState, homeGeofence, ts, smartAlertData);
                }
            }

        } else if (geofence.isTaskGeofence()) {
            TaskGeofence taskGeofence = (TaskGeofence) geofence;
            taskGeofenceEventCallback.onGeofenceHandled(taskGeofence, ts, smartAlertData);
        }
    }

    @Override
    public void onSmartAlertCanceled(@NonNull String geofenceId) {
        // The alert is removed without recording a step or calling finish, unlike
        // onGeofenceRemoved.
        SmartAlert smartAlert = smartAlerts.remove(geofenceId);
    }

    @Override
    public void onSuspicionToHandle(@NonNull BringgGeofence geofence, long originalTs, @NonNull StepItem stepItem) {
        // Example: originalTs 1,000,000 and a step at 1,045,000 give 45,000 ms, which the log
        // shows as 45 seconds through integer division.
        long triggeredAfterMilliseconds = stepItem.getCurrentTs() - originalTs;

        BringgLog.debug(TAG, "onSuspicionToHandle: " + geofence.getRequestId() + " with last step id " + stepItem.getStep() + " after " + triggeredAfterMilliseconds / 1000 + " seconds");

        if (suspicionCallback != null) {
            suspicionCallback.onRegionEventSuspected(geofence, originalTs, triggeredAfterMilliseconds);
        }
    }

    /**
     * Returns the removed alert, or null if none was running for that id.
     */
    public SmartAlert removeSmartAlert(final String geofenceId) {
        return smartAlerts.remove(geofenceId);
    }

    @Override
    public void addMonitoredRegion(MonitoredRegion monitoredRegion) {
        // Keyed by the region id, so adding a region with an id already present replaces the
        // earlier region.
        monitoredRegions.put(monitoredRegion.getId(), monitoredRegion);
    }

    @Override
    public void clear() {
        // Running alerts are dropped without being finished or recording steps; monitored regions
        // and checkout validations already posted stay in place.
        smartAlerts.clear();
    }

    @Override
    public void onGeofenceRemoved(String geofenceId) {
        // Removes the alert and, unless its handled flag is set, marks it canceled and closes it
        // by recording step 18 with the data of its last step and then calling finish. An alert
        // with no steps yet is only marked canceled.
        SmartAlert smartAlert = smartAlerts.remove(geofenceId);

        if (smartAlert != null) {
            if (smartAlert.handled) {
                BringgLog.error("SmartAlertAlgorithm", "abort() hasBeenHandled = true");
                return;
            }
            smartAlert.canceled = true;

            if (!smartAlert.steps.isEmpty()) {

                StepItem step = smartAlert.steps.get(smartAlert.steps.size() - 1);
                if (step != null) {
                    SmartAlertData smartAlertData = step.getData();
                    smartAlert.recordStep(smartAlertData.getGeofence().getRequestId(), 18, smartAlertData);
                    smartAlert.finish(smartAlertData);
                }
            }
        }
    }

    @Override
    public boolean hasOngoingAlert(final String geofenceId) {
        // The null guard is needed because ConcurrentHashMap.containsKey throws on a null key.
        return geofenceId != null && smartAlerts.containsKey(geofenceId);
    }

    @Override
    public void onCarBTDeviceConnected(@NonNull BluetoothDevice device) {
        onTriggerForExitRegion(SmartAlert.TRIGGER_TYPE_CAR_BLUETOOTH);
    }

    @Override
    public void onCarBTDeviceDisconnected() {
        onTriggerForEnterRegion(SmartAlert.TRIGGER_TYPE_CAR_BLUETOOTH);
    }

    @Override
    public void onTriggerForExitRegion(short triggerType) {
        for (DebuggingHomeDetectionListener debuggingHomeDetectionListener : debuggingHomeDetectionListeners) {
            debuggingHomeDetectionListener.onTriggerForExitRegion(triggerType);
        }

        Location lastLocation = lastLocationProvider.getLastLocation();
        if (lastLocation == null) {
            BringgLog.error(TAG, "onTriggerForExitRegion: location is null");
            return;
        }

        BringgConfiguration config = configProvider.getConfiguration();
        // So a car Bluetooth trigger needs only shouldAutoCheckout, while TRIGGER_TYPE_ACTIVITY
        // also needs allowActivityBasedAutoCheckout.
        if ((triggerType != SmartAlert.TRIGGER_TYPE_ACTIVITY || config.allowActivityBasedAutoCheckout()) && config.shouldAutoCheckout()) {
            triggerTaskAlerts(triggerType, false, lastLocation);
        }

            for (Home home : homeBaseGeofenceManager.getHomeList()) {
                if (isInHome(home)) {
                    triggerHomeCheckOut(triggerType, lastLocation);
                }
            }
    }

    public boolean isInHome(@NonNull final Home home) {
        return homeBaseGeofenceManager.isInHome(home);
    }

    @Override
    public void onTriggerForEnterRegion(short triggerType) {
        Location lastLocation = lastLocationProvider.getLastLocation();
        if (lastLocation == null) {
            BringgLog.error(TAG, "onTriggerForEnterRegion: location is null");
            return;
        }
        BringgConfiguration configuration = configProvider.getConfiguration();
        if ((triggerType != SmartAlert.TRIGGER_TYPE_ACTIVITY || configuration.allowActivityBasedAutoCheckin()) && configuration.shouldAutoCheckIn()) {
            triggerTaskAlerts(triggerType, true, lastLocation);
        }
            // For each home the user is not in, every home geofence is scanned, not just that
            // home's. A geofence is tried only when it is in its entered state (through the
            // geofence or the beacon) and the last fix lies strictly inside its radius. With
            // several homes outside, the same geofence is visited once per such home, and
            // hasOngoingAlert keeps duplicates from starting.
            for (Home home : homeBaseGeofenceManager.getHomeList()){
                if (!isInHome(home)) {
                    for (HomeGeofence homeGeofence : homeBaseGeofenceManager.getHomeGeofences()) {
                        if (hasOngoingAlert(homeGeofence.getRequestId())) {
                            BringgLog.debug(TAG, "smart alert already added - id: " + homeGeofence.getRequestId());
                            continue;
                        }

                        boolean isEnter = homeBaseGeofenceManager.isEnteredHomeGeofence(homeGeofence.getRequestId());
                        boolean isEnterBeacon = homeBaseGeofenceManager.isEnteredHomeGeofenceForBeaconService(homeGeofence.getRequestId());
                        boolean isInside = LocationUtil.distanceBetween(lastLocation, homeGeofence.getLatitude(), homeGeofence.getLongitude()) < homeGeofence.getRadius();

                        if (!(isEnter || isEnterBeacon) || !isInside) continue;

                        Home geofenceHome = homeBaseGeofenceManager.getHomeByGeofenceId(homeGeofence.getRequestId());
                        if (geofenceHome == null) {
                            BringgLog.error(TAG, "tryHomeCheckIn: home is null");
                            continue;
                        }
                        // The beacon service starts before the suppression check, so it starts
                        // even when the alert is then suppressed.
                        if (geofenceHome.isBeaconEnabled()) {
                            homeBaseGeofenceManager.startBeaconServiceIfNeeded(geofenceHome);
                        }
                        if (isHomeAlertSuppressed(geofenceHome.getId(), homeGeofence.getRequestId())) {
                            continue;
                        }
                        generateSmartAlertAndStart(homeGeofence, lastLocation, triggerType, geofenceHome);

                        // The polygon check runs in addition to the alert that was just started. A
                        // null merchant config skips only the polygon check, not the alert.
                        if (geofenceHome.isPolygonEnabled()) {
                            Merchant.MerchantConfig config = homeBaseGeofenceManager.getAndValidateConfiguration(lastLocation, "tryHomeCheckIn");
                            if (config == null) {
                                BringgLog.error(TAG, "tryHomeCheckIn: merchant config is null");
                                continue;
                            }
                            Log.e(TAG, "trigger polygon check");
                            homeBaseGeofenceManager.tryGotHomeWithPolygon(config, geofenceHome, lastLocation);
                        }
                    }
                }
            }
    }

    @Override
    public void onGeofenceTriggered(@NonNull BringgGeofence geofence) {
        for (DebuggingHomeDetectionListener debuggingHomeDetectionListener : debuggingHomeDetectionListeners) {
            debuggingHomeDetectionListener.onGeofenceTriggered(geofence);
        }

        // taskId and homeId are used only for the log lines below.
        long taskId;
        long homeId;
        if (geofence.isTaskGeofence()) {
            taskId = ((TaskGeofence) geofence).getTaskId();
            BringgLog.info(LogTag.GEOFENCE_TRIGGERED, "[" + geofence.getTransitionType() + "] task: " + taskId);

            Task task = taskProvider.getTaskById(taskId);
            if (task != null) {
                final BringgConfiguration config = configProvider.getConfiguration();
                if (!config.isAllowed(task)) {
                    BringgLog.error("onGeofence", "task not available. id = " + task.getId() + "; status:" + task.getStatus());
                    return;
                }
            }
        }
        else if (geofence.isHomeGeofence()) {
            homeId = ((HomeGeofence) geofence).getHomeId();
            BringgLog.info(LogTag.GEOFENCE_TRIGGERED, "[" + geofence.getTransitionType() + "] home: " + homeId);
        }

        String geofenceId = geofence.getRequestId();
        if (hasOngoingAlert(geofenceId)) {
            BringgLog.debug(TAG, "onGeofenceTriggered: smart alert already exists. geofenceId = " + geofenceId);
            return;
        }

        Home home = null;
        if (geofence.isHomeGeofence()) {
            BringgLog.debug(TAG, "onGeofenceTriggered: home geofence " + geofenceId);
            home = homeBaseGeofenceManager.getHomeByGeofenceId(geofenceId);

            if (home == null) {
                BringgLog.error(TAG, "onGeofenceTriggered: home is null. geofenceId = " + geofenceId);
                return;
            }

            // For a beacon-enabled home, the beacon service is started only while the geofence is
            // in its entered state, through the geofence or the beacon.
            if (home.isBeaconEnabled()) {
                boolean isEnter = homeBaseGeofenceManager.isEnteredHomeGeofence(geofenceId);
                boolean isEnterBeacon = homeBaseGeofenceManager.isEnteredHomeGeofenceForBeaconService(geofenceId);
                if (isEnter || isEnterBeacon) {
                    homeBaseGeofenceManager.startBeaconServiceIfNeeded(home);
                }
            }

            if (isHomeAlertSuppressed(home.getId(), geofenceId)) {
                return;
            }
        }

        BringgLog.debug(TAG, "triggering smart alert");

        Location location = lastLocationProvider.getLastLocation();
        generateSmartAlertAndStart(geofence, location, SmartAlert.TRIGGER_TYPE_GEOFENCE, home);
    }

    /**
     * Starts a checkout alert for each home geofence that has no alert running, is in its exit
     * state (through the geofence or the beacon), and whose center lies at least its radius from
     * the fix. Its home must also be known and at the home area. The polygon check follows, as on
     * the enter path.
     */
    public void triggerHomeCheckOut(short triggerType, @Nullable final Location lastLocation) {
        for (HomeGeofence homeGeofence : homeBaseGeofenceManager.getHomeGeofences()) {
            if (hasOngoingAlert(homeGeofence.getRequestId())) {
                BringgLog.debug(TAG, "smart alert already added - id: " + homeGeofence.getRequestId());
                continue;
            }

            boolean isExit = homeBaseGeofenceManager.isExitHomeGeofence(homeGeofence.getRequestId());
            boolean isExitBeacon = homeBaseGeofenceManager.isExitHomeGeofenceForBeaconService(homeGeofence.getRequestId());
            if (!(isExit || isExitBeacon)
                    || LocationUtil.distanceBetween(lastLocation, homeGeofence.getLatitude(), homeGeofence.getLongitude()) < homeGeofence.getRadius()) continue;

            Home geofenceHome = homeBaseGeofenceManager.getHomeByGeofenceId(homeGeofence.getRequestId());
            if (geofenceHome == null) {
                BringgLog.error(TAG, "tryHomeCheckOut: home is null");
                continue;
            }

            boolean atHomeArea = homeBaseGeofenceManager.isAtHomeArea(geofenceHome.getId());

            if (!atHomeArea) continue;

            String requestId = homeGeofence.getRequestId();
            // A geofence whose geofence-side state is exit while its home is no longer marked in
            // home is skipped. Only beacon-only exits, or exits where the home is still marked in
            // home, go on to start an alert.
            boolean isHomeCheckout = homeBaseGeofenceManager.isExitHomeGeofence(requestId) && !isInHome(geofenceHome);
            if (isHomeCheckout) continue;

            generateSmartAlertAndStart(homeGeofence, lastLocation, triggerType, geofenceHome);

            if (geofenceHome.isPolygonEnabled()) {
                Merchant.MerchantConfig config = homeBaseGeofenceManager.getAndValidateConfiguration(lastLocation, "tryHomeCheckOut");
                if (config == null) {
                    BringgLog.error(TAG, "tryHomeCheckOut: merchant config is null");
                    continue;
                }
                Log.e(TAG, "trigger polygon check");
                homeBaseGeofenceManager.tryLeftHomeWithPolygon(config, geofenceHome, lastLocation);
            }
        }
    }

    @VisibleForTesting
    public void triggerTaskAlerts(short triggerType, boolean checkInMode, @NonNull Location location) {
        ArrayList<Task> tasks = new ArrayList<>();
        int radius = checkInMode ? configProvider.getConfiguration().getCheckInGeofenceRadius() : configProvider.getConfiguration().getCheckoutGeofenceRadius();
        int expectedStatus = checkInMode ? 2 : 3;

        for (Task task : taskProvider.getTasksByStatus(expectedStatus)) {
            if (task.getId() < 0) continue;

            boolean isInsideTaskAddress = LocationUtil.isWithinDistance(task, location, radius, true);
            if (checkInMode && isInsideTaskAddress) {
                tasks.add(task);
            } else if (!checkInMode && task.isAvailable() && !isInsideTaskAddress) {
                tasks.add(task);
            }
        }

        for (Task task : tasks) {
            Waypoint wayPoint = task.getCurrentWayPoint();
            if (isWaypointEligible(wayPoint, checkInMode)) {
                int geofenceRadius = checkInMode ? configProvider.getConfiguration().getCheckInGeofenceRadius() : configProvider.getConfiguration().getCheckoutGeofenceRadius();
                // Check-in uses 1 and checkout uses 2, which equals
                // Geofence.GEOFENCE_TRANSITION_EXIT, so checkout alerts get the delayed validation
                // in generateSmartAlertAndStart.
                int currentTransitionType = checkInMode ? 1 : 2;
                BringgGeofence geofence = new TaskGeofence(task.getId(), wayPoint.getId(), wayPoint.getLat(), wayPoint.getLng(),
                        geofenceRadius, currentTransitionType, wayPoint.isSilent());
                String geofenceId = geofence.getRequestId();
                if (hasOngoingAlert(geofenceId)) {
                    BringgLog.debug(TAG, "smart alert already added - id: " + geofence.getRequestId());
                    continue;
                }
                generateSmartAlertAndStart(geofence, location, triggerType, null);
            }
        }
    }

    @VisibleForTesting
    public void generateSmartAlertAndStart(@NonNull BringgGeofence geofence, @Nullable final Location location, short triggerType, @Nullable final Home home) {
        int activityType = userStatusProvider.getCurrentUserActivity();
        int confidenceLevel = userStatusProvider.getCurrentActivityConfidenceLevel();
        long lastTimeActivityChanged = userStatusProvider.getLastTimeActivityChanged();

        SmartAlertData.Builder builder = new SmartAlertData.Builder()
                .geofence(geofence)
                .location(location)
                .activityData(new SmartAlertActivityData(activityType, confidenceLevel, lastTimeActivityChanged))
                .transitionType(geofence.getTransitionType())
                .triggerType(triggerType)
                .originallyTriggeredBy(triggerType)
                .triggeredTs(System.currentTimeMillis())
                .detectedInCar(carHandsFreeConnectionDataProvider.getCarBTConnectionState())
                .lastConnectedToChargerAt(chargingStatusProvider.getLastChargerConnectedAt())
                .lastDisconnectedToChargerAt(chargingStatusProvider.getLastChargerDisconnectedAt())
                .checkChargerState(configProvider.getConfiguration().useChargerStateMonitoring())
                .deviceDataJson(userStatusProvider.getDeviceDataJson())
                .batteryLevel(batteryStateProvider.getBatteryState().getLevel())
                .chargingState(batteryStateProvider.getBatteryState().getChargingState())
                .deviceBluetoothEnabled(BluetoothStateProvider.isBluetoothEnabled());

        if (geofence.isTaskGeofence()) {
            TaskGeofence taskGeofence = (TaskGeofence) geofence;
            builder.taskId(taskGeofence.getTaskId()).waypointId(taskGeofence.getWayPointId());
        }

        else if (geofence.isHomeGeofence()) {
            final long homeId = (home != null) ? home.getId() : ((HomeGeofence) geofence).getHomeId();
            builder.homeId(homeId).beaconConfigEnabled((home != null && home.isBeaconEnabled()));
        }
        builder.networkState(networkStateProvider.getCurrentNetworkState());

        SmartAlertData smartAlertData = builder.build();
        SmartAlert smartAlert = createSmartAlert(smartAlertData);
        String requestId = geofence.getRequestId();
        // With a null request id the alert still starts but is not tracked: hasOngoingAlert can't
        // find it, nothing removes it, and location fixes don't step it.
        if (requestId != null) {
            smartAlerts.put(requestId, smartAlert);
        }
        // The alert is stored before start, so if start already leads to a decision callback, the
        // entry is there to be removed.
        smartAlert.start(smartAlertData);

        // exit geofences get a delayed checkout validation after 3 minutes
        if (geofence.getTransitionType() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            long delayMillis = 180000L;
            scheduleCheckoutValidation(geofence, delayMillis, smartAlertData);
        }
    }

    @NonNull
    public SmartAlert createSmartAlert(@NonNull SmartAlertData smartAlertData) {
        return new SmartAlert(smartAlertData, configProvider.getConfiguration().getSmartAlertConfig(),
                SmartAlertManager.this,
                this::reportSmartAlertSteps);
    }

    public void reportSmartAlertSteps(@NonNull List<StepItem> stepData, @NonNull SmartAlertData alertData) {
        // Steps are sent on the shared AsyncTask thread pool only when the configuration enables
        // step reporting; otherwise they are dropped.
        if (configProvider.getConfiguration().shouldReportSmartAlertSteps()) {
            new StepsReportTask(analyticsApi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stepData, alertData);
        }
    }

    public void addDebuggingHomeDetectionListener(DebuggingHomeDetectionListener debuggingHomeDetectionListener) {
        debuggingHomeDetectionListeners.add(debuggingHomeDetectionListener);
    }

    public void removeDebuggingHomeDetectionListener(DebuggingHomeDetectionListener debuggingHomeDetectionListener) {
        debuggingHomeDetectionListeners.remove(debuggingHomeDetectionListener);
    }

    public Collection<DebuggingHomeDetectionListener> getDebuggingHomeDetectionListeners() {
        // Returns the live set rather than a copy, so changes made through it change who gets
        // notified.
        return debuggingHomeDetectionListeners;
    }

    public void setHomeEventReporter(@Nullable EventReporter eventReporter) {
        // Passing null stops the home transition reports in onSmartAlertHandled; debug listeners
        // are still notified.
        this.eventReporter = eventReporter;
    }

}
