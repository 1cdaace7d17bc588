package evlaria.location;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationResult;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import evlaria.PermissionVerifier;
import evlaria.SDKExecutors;
import evlaria.bluetooth.CarBluetoothDetector;
import evlaria.connection.NetworkStateProvider;
import evlaria.connection.http.api.AnalyticsApi;
import evlaria.connection.http.api.GotHomeReportModel;
import evlaria.connection.http.api.HomeApi;
import evlaria.controllers.UserStatusUpdater;
import evlaria.controllers.eta_to_home.ETAHomeSender;
import evlaria.controllers.monitored_objects.BatteryState;
import evlaria.controllers.monitored_objects.ChargingState;
import evlaria.controllers.monitored_objects.SpeedChangedListener;
import evlaria.controllers.monitored_objects.SpeedMonitor;
import evlaria.location.beacon.BeaconScanner;
import evlaria.location.geofence.BringgGeofenceProvider;
import evlaria.location.geofence.GeofenceEventHandler;
import evlaria.location.geofence.WayPointTransitionData;
import evlaria.location.home.HomeBaseGeofenceManager;
import evlaria.location.regiondetection.SmartAlertManager;
import evlaria.location.regiondetection.WaypointLocationTracker;
import evlaria.location.regiondetection.rules.GeofenceRuleVerifierImpl;
import evlaria.location.updates.LocationFrequencyCallback;
import evlaria.location.updates.LocationManager;
import evlaria.location.updates.LocationUpdateParams;
import evlaria.location.wifi.HomeWifiDetectorFactory;
import evlaria.models.BluetoothTrigger;
import evlaria.models.Home;
import evlaria.models.configuration.Configuration;
import evlaria.models.ConfigurationJsonTest;
import evlaria.models.tasks.Task;
import evlaria.providers.ChargingStatusProvider;
import evlaria.providers.TaskProvider;
import evlaria.providers.UserStatusProvider;
import evlaria.storage.content.SdkDbStorage;
import evlaria.storage.kvs.BringgKeyValueStorage;
import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.TimeUtil;

/**
 * The SDK's location detection wired as the SDK client wires it (location updates, home manager,
 * smart alerts, geofences and the GPS tracker), with the driver on shift and the host's providers
 * played by the test. Home events and waypoint transitions are recorded as text.
 */
public class LocationStack {
    public final Context context = RuntimeEnvironment.getApplication();
    public final SDKExecutors executors = new SDKExecutors(Runnable::run, Runnable::run, Runnable::run, Runnable::run);
    public final KeyValueStorage kvs;
    public final Configuration configuration;
    public final List<Task> tasks = new ArrayList<>();
    /** "got_home <type> <home>", "left_home <type> <home>", "enter <waypoint>", "exit <waypoint>" */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public int activity = 3; // DetectedActivity.STILL
    /** The time of the device's last location: it moves on with each location, ahead of the wall clock. */
    public long clock = System.currentTimeMillis();
    public int confidence = 90;

    public final LocationManager locationManager;
    public final HomeBaseGeofenceManager homeManager;
    public final GeofenceEventHandler geofenceEventHandler;
    public final SmartAlertManager smartAlertManager;
    public final WaypointLocationTracker waypointTracker;
    public final BringgGeofenceProvider geofenceProvider;

    public LocationStack(String configurationJson, HomeApi homeApi) throws Exception {
        TimeUtil.init(context);
        kvs = new BringgKeyValueStorage(context, executors.mainThread());
        configuration = new Configuration(new JSONObject(configurationJson), ConfigurationJsonTest.APP);
        TaskProvider taskProvider = (TaskProvider) Proxy.newProxyInstance(TaskProvider.class.getClassLoader(),
                new Class[]{TaskProvider.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getTaskById":
                            for (Task task : tasks) if (task.getId() == (long) args[0]) return task;
                            return null;
                        case "getTasksByStatus":
                            return new ArrayList<>(tasks);
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        SpeedMonitor.create((SpeedChangedListener) Proxy.newProxyInstance(SpeedChangedListener.class.getClassLoader(),
                new Class[]{SpeedChangedListener.class}, (proxy, method, args) -> null), () -> configuration);
        UserStatusUpdater noGpsReports = null;
        locationManager = new LocationManager(context, kvs, new LocationFrequencyCallback() {
            @Override
            public void onLocationUpdateBaseFrequencyChanged() {
            }

            @NonNull
            @Override
            public LocationUpdateParams createLocationUpdateParams() {
                return new LocationUpdateParams(5000, 5000, 5000, 100, 60_000, false);
            }
        }, (PermissionVerifier) Proxy.newProxyInstance(PermissionVerifier.class.getClassLoader(),
                new Class[]{PermissionVerifier.class}, (proxy, method, args) -> new String[0]), () -> true, noGpsReports);
        homeManager = new HomeBaseGeofenceManager(kvs, homeApi != null ? homeApi : recordingHomeApi(), () -> configuration,
                locationManager, locationManager::getLastLocation, new BeaconScanner() {
            @Override
            public void startBeaconServiceIfNeeded(@NonNull Home home) {
                events.add("beacon scan " + home.getId());
            }

            @Override
            public void stopBeaconService() {
            }
        }, HomeWifiDetectorFactory.INSTANCE.createHomeWifiDetector(context, kvs, new SdkDbStorage(context, kvs)),
                curLocation -> { }, () -> new ETAHomeSender() {
            @Override
            public void sendETAToHomeIfNeeded() {
            }

            @Override
            public void cancelNextIterationForCalcETA() {
            }
        }, () -> true, executors);
        geofenceEventHandler = new GeofenceEventHandler(() -> configuration, taskProvider, () -> true, new GeofenceEventHandler.BringgGeofenceListener() {
            @Override
            public void onRegionEnter(@NonNull WayPointTransitionData data) {
                events.add("enter " + data.getWaypointId());
            }

            @Override
            public void onRegionExit(@NonNull WayPointTransitionData data) {
                events.add("exit " + data.getWaypointId());
            }

            @NonNull
            @Override
            public Collection<String> getCurrentGeofenceIds() {
                return geofenceProvider.getCurrentGeofenceIds();
            }

            @Override
            public void showGeofenceAlert(@NonNull WayPointTransitionData data) {
                events.add("alert " + data.getWaypointId());
            }

            @Override
            public void reportSilentCheck(@NonNull WayPointTransitionData data) {
                events.add("silent " + data.getWaypointId());
            }

            @Override
            public boolean isHomeCoordinates(List<Home> homeList, double lat, double lng) {
                return homeManager.isHomeCoordinates(homeList, lat, lng);
            }
        });
        UserStatusProvider userStatus = new UserStatusProvider() {
            @Override
            public JsonObject getDeviceDataJson() {
                return new JsonObject();
            }

            @Override
            public int getCurrentUserActivity() {
                return activity;
            }

            @Override
            public int getCurrentActivityConfidenceLevel() {
                return confidence;
            }

            @Override
            public long getLastTimeActivityChanged() {
                return 0;
            }
        };
        ChargingStatusProvider charging = new ChargingStatusProvider() {
            @Override
            public long getLastChargerDisconnectedAt() {
                return 0;
            }

            @Override
            public long getLastChargerConnectedAt() {
                return 0;
            }
        };
        AnalyticsApi analytics = (AnalyticsApi) Proxy.newProxyInstance(AnalyticsApi.class.getClassLoader(),
                new Class[]{AnalyticsApi.class}, (proxy, method, args) -> null);
        BatteryState battery = new BatteryState(80, new ChargingState(android.os.BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        smartAlertManager = new SmartAlertManager(userStatus, locationManager::getLastLocation, analytics, taskProvider, () -> configuration,
                homeManager, geofenceEventHandler, new GeofenceRuleVerifierImpl(kvs), null, charging,
                new CarBluetoothDetector(kvs, () -> configuration, executors), new NetworkStateProvider(context),
                () -> battery, executors);
        waypointTracker = new WaypointLocationTracker(smartAlertManager, executors);
        geofenceProvider = new BringgGeofenceProvider(context, () -> configuration, smartAlertManager, waypointTracker,
                (action, requestId) -> { });
        homeManager.setRegionMonitor(smartAlertManager);
        // the listeners the SDK client registers on shift start
        locationManager.registerLocationListener(waypointTracker);
        locationManager.registerLocationListener(smartAlertManager);
    }

    /** Records the home reports the home manager sends to the server. */
    public HomeApi recordingHomeApi() {
        return new HomeApi() {
            @Override
            public boolean updateBluetoothState(boolean enable, BluetoothTrigger trigger) {
                return true;
            }

            @Override
            public void gotHome(@NonNull GotHomeReportModel report, String type, long triggeredAtMillis, long homeId) {
                events.add("got_home " + type + " " + homeId);
            }

            @Override
            public void leftHome(String type, long triggeredAtMillis, long homeId, String wifiDetectionResult) {
                events.add("left_home " + type + " " + homeId);
            }
        };
    }

    /**
     * The given seconds later, the device reports a location the given meters north and east of a
     * point, 10 m accurate.
     */
    public Location moveTo(double lat, double lng, int metersNorth, int metersEast, int secondsLater) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondsLater));
        clock += secondsLater * 1000L;
        Location location = new Location("fused");
        location.setLatitude(lat + metersNorth / 111_000.0);
        location.setLongitude(lng + metersEast / (111_000.0 * Math.cos(Math.toRadians(lat))));
        location.setAccuracy(10f);
        location.setTime(clock);
        locationManager.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        return location;
    }

    public void register(LocationListener listener) {
        locationManager.registerLocationListener(listener);
    }
}
