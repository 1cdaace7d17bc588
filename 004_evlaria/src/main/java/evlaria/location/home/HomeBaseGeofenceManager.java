/*
 * Tracks for each configured home whether the driver is outside, near or at home, and turns
 * geofence transitions, beacon sightings, wifi results, polygon location checks and manual input
 * into got-home and left-home reports sent through HomeApi. Per-home state sits in the
 * synchronized homeStates map, is persisted to key-value storage when written and is published
 * through two LiveData streams. handleHomeGeofence dispatches a geofence id by its prefix;
 * entering the inner geofence may schedule a fallback timer, start wifi detection or go straight
 * to handleGotHome, which resolves a timestamp, marks the home AT_HOME and then either reports or
 * first asks the run closing interactor. onLeftHome passes beacon, wifi and pending-dialog checks
 * before reportLeftHome, and the nested RunCloseAnswerCallback routes dialog answers back into
 * reportGotHome.
 */
package evlaria.location.home;

import home.detection.tracking.EnterHomeFallbackTask;
import app.location.home.HomeBlockTracker;

import android.bluetooth.BluetoothDevice;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import evlaria.bluetooth.CarBTStateChangedListener;
import evlaria.connection.http.api.GotHomeReportModel;
import evlaria.connection.http.api.HomeApi;
import evlaria.controllers.LastLocationProvider;
import evlaria.location.DebuggingHomeDetectionListener;
import evlaria.location.beacon.BeaconScanner;
import evlaria.location.geofence.HomeGeofence;
import evlaria.location.geofence.HomeGeofenceGenerator;
import evlaria.location.regiondetection.AnswerCloseRunCallback;
import evlaria.location.regiondetection.RegionMonitor;
import evlaria.location.regiondetection.RunClosingInteractor;
import evlaria.location.wifi.WifiDetectionResult;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.logging.debug.RoamingLogger;
import evlaria.models.AutoBluetoothManagementMode;
import evlaria.models.BeaconConfig;
import evlaria.models.BluetoothTrigger;
import evlaria.models.Coordinates;
import evlaria.models.Home;
import evlaria.models.Merchant;
import evlaria.providers.ConfigProvider;
import evlaria.providers.ETAHomeSenderProvider;
import evlaria.providers.LocationUpdateProvider;
import evlaria.providers.ShiftStateProvider;
import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.BluetoothStateProvider;
import evlaria.util.Executors;
import evlaria.util.LocationUtil;
import evlaria.util.PolygonUtils;
import evlaria.util.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * Receives car Bluetooth connect and disconnect events, wifi range exits from HomeBlockTracker
 * through onExitWifiRange, and answers home state queries as a HomeStateProvider.
 */
public class HomeBaseGeofenceManager implements CarBTStateChangedListener, HomeBlockTracker.WifiExitListener,
        HomeStateProvider {

    public static final String TAG = "HomeGeofenceManager";

    public static final String TYPE_GPS = "gps";
    public static final String TYPE_GEOFENCE = "geofence";

    public static final float HOME_RADIUS_MULTIPLIER_FOR_EXIT = 1.5f;
    /**
     * Geofence ids are a prefix followed by the home id, so "home_enter_42" splits on underscores
     * into "home", "enter" and "42", the three parts getHomeIdFromGeofence requires.
     */
    public static final String HOME_ENTER_GEOFENCE_PREFIX = "home_enter_";
    public static final String HOME_EXIT_GEOFENCE_PREFIX = "home_exit_";

    /**
     * The hyphens keep these ids at three underscore-separated parts as well,
     * "home-for-beacon_exit_42" giving "home-for-beacon", "exit" and "42"; because the fifth
     * character differs from the plain prefixes, no id starts with both a beacon prefix and a
     * plain one.
     */
    public static final String HOME_ENTER_FOR_BEACON_PREFIX = "home-for-beacon_enter_";
    public static final String HOME_EXIT_FOR_BEACON_PREFIX = "home-for-beacon_exit_";

    /**
     * A beacon seen less than this long ago blocks left-home handling in onLeftHome and the
     * beacon-range exit in handleHomeGeofence.
     */
    public static final long BEACON_SEEN_WINDOW_MS = TimeUnit.SECONDS.toMillis(20);

    /**
     * Static, so every instance shares it; it guards reads and writes of pendingGotHome in
     * handleGotHome, onLeftHome, reportGotHome and clearHomeState.
     */
    public static final Object RUN_CLOSING_LOCK = new Object();

    @NonNull
    public final KeyValueStorage storage;

    @NonNull
    public final HomeApi homeApi;

    @NonNull
    public final BeaconScanner beaconScanner;

    @NonNull
    public final ConfigProvider configProvider;

    @NonNull
    public final LastLocationProvider lastLocationProvider;
    @NonNull
    public final LocationUpdateProvider locationUpdateProvider;

    @NonNull
    public final HomeGeofenceGenerator geofenceGenerator;

    @NonNull
    public final IHomeWifiDetector wifiDetector;

    /**
     * Created in onLeftHome when wifi is still in range while leaving home, and set back to null
     * once its handleDetectionResult returns true.
     */
    public HomeBlockTracker wifiLeaveHomeTracker;

    @NonNull
    public final LocationHistoryReporter locationHistoryReporter;

    @NonNull
    public final ETAHomeSenderProvider etaHomeSenderProvider;

    @Nullable
    public RunClosingInteractor runClosingInteractor;

    @NonNull
    public final ShiftStateProvider shiftStateProvider;

    @NonNull
    public final Executors executors;

    /**
     * At most one pending enter-home fallback per home id; entries are added in handleHomeGeofence
     * and removed, with their timer cancelled, by cancelEnterHomeFallbackTimer or clearHomeState.
     */
    @NonNull
    public final Map<Long, EnterHomeFallbackEventItem> enterHomeFallbackItems = new HashMap<>();

    /**
     * Counts failed polygon checks; once it exceeds the merchant's homePolygonCheckRetries, the
     * polygon checks need one coordinate fewer inside. It is reset to 0 on got home, left home,
     * entering near home and leaving the near home range.
     */
    public int polygonRetryCount;

    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop is iterating.
     */
    @NonNull
    public final Set<DebuggingHomeDetectionListener> debuggingListeners = new CopyOnWriteArraySet<>();

    /**
     * Keyed by Home objects, so lookups depend on Home's equals and hashCode; insertion order
     * follows the configured home list as filled by initHomeStates.
     */
    public final Map<Home, HomeStateData> homeStates =
            Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Holds the same map instance as homeStates, so each post republishes that live map rather
     * than a snapshot.
     */
    @NonNull
    public final MutableLiveData<Map<Home, HomeStateData>> homeStateLiveData =
            new MutableLiveData<>(homeStates);

    /**
     * Reduces each entry to its HomeState enum in a fresh map; distinctUntilChanged compares maps
     * with equals, so observers fire only when some home's state changes, not when only timestamps
     * or wifi data change.
     */
    public final LiveData<Map<Home, HomeState>> homeStateMapLiveData =
            Transformations.distinctUntilChanged(
                    Transformations.map(homeStateLiveData, entries -> {
                        Map<Home, HomeState> result = new LinkedHashMap<>(entries.size());
                        for (Map.Entry<Home, HomeStateData> homeHomeStateDataEntry : entries.entrySet()) {
                            result.put(homeHomeStateDataEntry.getKey(), homeHomeStateDataEntry.getValue().getHomeState());
                        }
                        return result;
                    })
            );

    /**
     * Last car Bluetooth connect and disconnect times, restored from storage in the constructor;
     * resolveTimestamp uses the connect time for left home and the disconnect time for got home.
     */
    public long lastCarBtConnectTs;
    public long lastCarBtDisconnectTs;

    @Nullable
    public NearHomeStateListener nearHomeStateListener;

    @Nullable
    public HomeEventReporter homeEventReporter;

    @NonNull
    public RunCloseAnswerCallback runClosingCallback;

    /**
     * Got-home event waiting for the run closing answer; set in handleGotHome, copied in
     * onLeftHome, and cleared in reportGotHome and clearHomeState, each under RUN_CLOSING_LOCK.
     */
    public GotHomeEvent pendingGotHome;

    @Nullable
    public RegionMonitor regionMonitor;

    @Nullable
    public HomeStateChangedListener stateChangedListener;

    /**
     * Field initializers, including homeStates and both LiveData fields, run before this body, so
     * initHomeStates can post to homeStateLiveData as its last step.
     */
    public HomeBaseGeofenceManager(@NonNull KeyValueStorage storage,
                                   @NonNull HomeApi homeApi,
                                   @NonNull ConfigProvider configProvider,
                                   @NonNull LocationUpdateProvider locationUpdateProvider,
                                   @NonNull LastLocationProvider lastLocationProvider,
                                   @NonNull BeaconScanner beaconScanner,
                                   @NonNull IHomeWifiDetector wifiDetector,
                                   @NonNull LocationHistoryReporter locationHistoryReporter,
                                   @NonNull ETAHomeSenderProvider etaHomeSenderProvider,
                                   @NonNull ShiftStateProvider shiftStateProvider,
                                   @NonNull Executors executors) {
        this.storage = storage;
        this.homeApi = homeApi;
        this.configProvider = configProvider;
        this.locationUpdateProvider = locationUpdateProvider;
        this.lastLocationProvider = lastLocationProvider;
        this.beaconScanner = beaconScanner;
        this.geofenceGenerator = new HomeGeofenceGenerator(configProvider);
        this.wifiDetector = wifiDetector;
        // The callback reports answers through createGotHomeListener, whose listener calls back
        // into this manager's reportGotHome.
        this.runClosingCallback = new RunCloseAnswerCallback(createGotHomeListener(),
                lastLocationProvider);

        // The saved car Bluetooth times are loaded here so timestamp resolution still works after
        // the process restarts.
        this.lastCarBtConnectTs = storage.getLong("last_car_bt_device_connect_ts");
        this.lastCarBtDisconnectTs = storage.getLong("last_car_bt_device_disconnect_ts");

        this.locationHistoryReporter = locationHistoryReporter;
        this.etaHomeSenderProvider = etaHomeSenderProvider;
        this.shiftStateProvider = shiftStateProvider;
        this.executors = executors;

        // Called last because it needs configProvider for the home list and storage to restore
        // each home's saved state.
        initHomeStates();
    }

    /**
     * Checks the prefix first, then parses the home id from the id's third part and requires it to
     * match a home in the current configuration; an id for a home no longer configured returns
     * false.
     */
    public final boolean matchesHomeGeofence(@NonNull String geofenceId, String enterType) {
        // Prefixes do not overlap, so "home-for-beacon_enter_42" fails "home_enter_", which is
        // what keeps the four branches of handleHomeGeofence apart.
        if (!geofenceId.startsWith(enterType)) return false;
        List<Home> homeList = getHomeList();
        Long id = getHomeIdFromGeofence(geofenceId);
        if (id == null) {
            return false;
        }
        for (Home home : homeList) {
            if (id == home.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The detector invokes the callback once it finds the home wifi, which then runs handleGotHome
     * with type "wifi" and the timestamps captured at the geofence trigger.
     */
    public final void startWifiDetection(Home home, long beginRunTs, long algorithmRunTs) {
        wifiDetector.startLookingForHomeWifi(home, () ->
                handleGotHome(TAG, home, "wifi",
                        beginRunTs, algorithmRunTs));
    }

    /**
     * Writes AT_HOME with gotHomeTs set to the given timestamp, keeps the existing left-home time,
     * and persists before notifying observers.
     */
    public final void setAtHome(@NonNull Home home, @NonNull String type, long timestamp, @Nullable WifiDetectionResult wifiDetectionResult) {
        // A beacon got-home records now as the beacon sighting time; any other type keeps the
        // previous sighting, which feeds the 20 second block window.
        boolean fromBeacon = "beacon".equals(type);
        long sawBeaconTs = fromBeacon ? System.currentTimeMillis() :
                getSawBeaconTs(home);
        HomeStateData homeStateData = createHomeStateData(home, HomeState.AT_HOME, timestamp,
                sawBeaconTs, getLeftHomeTs(home), fromBeacon, null, wifiDetectionResult);
        homeStates.put(home, homeStateData);
        homeStateData.persist(storage, home.getId());
        notifyStateChanged();

        notifyStateChanged();
    }

    /**
     * Sends the left-home event to the server with a resolved timestamp, notifies reporters and
     * listeners, and moves the home to OUTSIDE_HOME. Reached from onLeftHome only after its
     * in-home, beacon, wifi and pending-dialog checks.
     */
    public final void reportLeftHome(@NonNull String source, @NonNull Home leftHome, long beginRunTs,
                                     long algorithmRunTs, @Nullable WifiDetectionResult wifiDetectionResult) {
        if (configProvider.getConfiguration().getFeatureFlags().enableRoamingDebugLogs()) {
            RoamingLogger.INSTANCE.onLeftHome();
        }
        // Left home resets the polygon relaxation, so the next polygon got-home check starts
        // strict again.
        polygonRetryCount = 0;
        String timeType = source;
        long leftHomeTimestamp = beginRunTs;
        // Passes the car Bluetooth connect time; for a home without beacons, a connect within the
        // configured difference becomes the reported left-home time.
        TimestampItem timestampItem =
                resolveTimestamp(leftHome, lastCarBtConnectTs, beginRunTs, algorithmRunTs);

        // Cancels any pending enter-home fallback for this home before the state moves to
        // OUTSIDE_HOME; with true, cancelEnterHomeFallbackTimer hands the pending item to
        // handleGotHome.
        cancelEnterHomeFallbackTimer(leftHome.getId(), true, beginRunTs, algorithmRunTs);

        Location location = lastLocationProvider.getLastLocation();
        if (location != null) {
            BringgLog.info(TAG, "left home, distance from home="
                    + LocationUtil.distanceBetween(location, leftHome.getLat(), leftHome.getLng()));
        }

        BringgLog.info(LogTag.LEFT_HOME, "reporting onLeftHome: " +
                "home=" + leftHome +
                ", source = " + timeType + " timestamp = " + timestampItem.getTimestamp() +
                " timestamp_type = " + timestampItem.getType() + printHomeStatesLog() +
                ", wifiDetection=" + (wifiDetectionResult == null ? "null" : wifiDetectionResult.toJson()));

        // The server gets the resolved type and timestamp, and the wifi result as a JSON string or
        // null.
        homeApi.leftHome(timestampItem.getType(), timestampItem.getTimestamp(), leftHome.getId(),
                wifiDetectionResult == null ? null :
                        wifiDetectionResult.toJson().toString());

        if (homeEventReporter != null) {
            homeEventReporter.onLeftHome(leftHome, source, wifiDetectionResult);
        }

        // The listener is read once into a local, and the method reference binds to that instance
        // before the task is posted to the main thread.
        if (stateChangedListener != null) {
            HomeStateChangedListener stateChangedListener = this.stateChangedListener;
            executors.mainThread().execute(stateChangedListener::onLeftHome);
        }

        for (DebuggingHomeDetectionListener listener : debuggingListeners) {
            // notify on raw source/ts for debugging purposes
            listener.onLeftHome(source, leftHome, beginRunTs, algorithmRunTs);
        }

        // The stored left-home time is the raw trigger time beginRunTs, not the resolved timestamp
        // sent to the server; got-home and beacon times are carried over.
        HomeStateData homeState = createHomeStateData(leftHome, HomeState.OUTSIDE_HOME,
                getGotHomeTs(leftHome), getSawBeaconTs(leftHome), leftHomeTimestamp, false,
                null, wifiDetectionResult);

        homeStates.put(leftHome, homeState);
        homeState.persist(storage, leftHome.getId());

        notifyStateChanged();
    }

    /**
     * Uses only the first polygon of the home; returns null for a null home or one with polygons
     * disabled.
     */
    public final List<Coordinates> getPolygonCoordinates(Home home) {
        return (home == null || !home.isPolygonEnabled()) ? null : home.getPolygonList().get(0);
    }

    /**
     * Parses the home id from a three-part geofence id: "home_exit_7" gives 7, "home_enter" has
     * two parts and gives null, and "home_enter_x" fails Long parsing and gives null.
     */
    @Nullable
    public final Long getHomeIdFromGeofence(@NonNull String geofenceId) {
        String[] arr = geofenceId.split("_");
        if (arr.length != 3) {
            BringgLog.error("getHomeIdByGeofence", "invalid array length, geofenceId = " + geofenceId);
            return null;
        }
        // Only the plain and beacon families are accepted; the middle part, enter or exit, is not
        // checked here.
        if (!("home".equals(arr[0]) || "home-for-beacon".equals(arr[0]))) return null;

        try {
            return Long.valueOf(arr[2]);
        } catch (Exception e) {
            e.getStackTrace();
            Log.e(TAG, "getHomeIdByGeofenceId: failed to parse homeId");
            return null;
        }
    }

    /**
     * Stores the flag and the current time; resolveTimestamp reads only the time, so clearing the
     * flag also refreshes the time it may pick up.
     */
    public final void savePolygonFlag(boolean flag) {
        storage.save("status_flag_in_polygon", flag);
        storage.save("status_flag_in_polygon_ts", System.currentTimeMillis());
    }

    /**
     * Each of these three getters returns 0 when the home has no state entry, and the callers
     * treat 0 as never happened.
     */
    public final long getLeftHomeTs(@NonNull Home home) {
        HomeStateData homeState = homeStates.get(home);
        return homeState == null ? 0 : homeState.getLeftHomeTs();
    }

    public final long getSawBeaconTs(@NonNull Home home) {
        HomeStateData homeState = homeStates.get(home);
        return homeState == null ? 0 : homeState.getSawBeaconTs();
    }

    public final long getGotHomeTs(@NonNull Home home) {
        HomeStateData homeState = homeStates.get(home);
        return homeState == null ? 0 : homeState.getGotHomeTS();
    }

    /**
     * Builds a state with the given HomeState while keeping the home's existing got-home, beacon
     * and left-home times; the beacon flag, distance and wifi result are cleared.
     */
    @NonNull
    public final HomeStateData buildHomeStateData(@NonNull Home home, @NonNull HomeState homeState) {
        return createHomeStateData(home, homeState, getGotHomeTs(home), getSawBeaconTs(home),
                getLeftHomeTs(home), false, null, null);
    }

    @NonNull
    public final HomeStateData createHomeStateData(@NonNull Home home, @NonNull HomeState homeState,
                                                   long gotHomeTs, long sawBeaconTs, long leftHomeTs,
                                                   boolean isBeacon, @Nullable Double distFromBeacon,
                                                   @Nullable WifiDetectionResult wifiDetectionResult) {
        Float dist = distFromBeacon == null ? null : distFromBeacon.floatValue();

        return new HomeStateData(homeState, gotHomeTs, sawBeaconTs, leftHomeTs, isBeacon, dist,
                wifiDetectionResult);
    }

    /**
     * Restores each configured home's state from storage through HomeStateData's storage
     * constructor; a home with no entry makes isInHome log a warning and return false.
     */
    public final void initHomeStates() {
        for (Home home : getHomeList()) {
            homeStates.put(home, new HomeStateData(storage, home.getId()));
        }
        notifyStateChanged();
    }

    /**
     * LiveData.postValue may be called from any thread and delivers on the main thread; several
     * posts before delivery collapse into the last one.
     */
    public final void notifyStateChanged() {
        homeStateLiveData.postValue(homeStates);
    }

    /**
     * Bridges RunCloseAnswerCallback to reportGotHome, looking the home up again and computing a
     * fresh wifi result when the answer arrives; an unknown id passes a null wifi result.
     */
    public NotifyGotHomeListener createGotHomeListener() {
        return new NotifyGotHomeListener() {
            @Override
            public void notifyGotHome(GotHomeReportModel model, String type, long beginRunTs, long homeId) {
                Home home = getHomeById(homeId);
                WifiDetectionResult wifiResult = home == null ? null : getWifiDetectionResult(home);
                reportGotHome(model, type, beginRunTs, homeId, wifiResult);
            }
        };
    }

    public boolean isEnteredHomeGeofence(String geofenceId) {
        return matchesHomeGeofence(geofenceId, HOME_ENTER_GEOFENCE_PREFIX);
    }

    public boolean isExitHomeGeofence(String geofenceId) {
        return matchesHomeGeofence(geofenceId, HOME_EXIT_GEOFENCE_PREFIX);
    }

    public boolean isEnteredHomeGeofenceForBeaconService(String geofenceId) {
        return matchesHomeGeofence(geofenceId, HOME_ENTER_FOR_BEACON_PREFIX);
    }

    public boolean isExitHomeGeofenceForBeaconService(String geofenceId) {
        return matchesHomeGeofence(geofenceId, HOME_EXIT_FOR_BEACON_PREFIX);
    }

    /**
     * Linear scan of the current configuration; the first home with the id wins, and null is
     * returned when none matches.
     */
    @Nullable
    public Home getHomeById(long id) {
        for (Home home : getHomeList()) {
            if (home.getId() == id) {
                return home;
            }
        }

        return null;
    }

    /**
     * Returns the first configured home whose beacon ids include this one, or null.
     */
    @Nullable
    public Home getHomeByBeaconId(@NonNull String beaconId) {
        for (Home home : getHomeList()) {
            if (home.hasBeaconId(beaconId)) {
                return home;
            }
        }
        return null;
    }


    /**
     * Read from the configuration on every call rather than cached, so every lookup here follows
     * the current configuration.
     */
    @Override
    @NonNull
    public List<Home> getHomeList() {
        return configProvider.getConfiguration().getHomeList();
    }


    /**
     * Asks the detector for a result at the last known location, which may be null.
     */
    @Nullable
    public WifiDetectionResult getWifiDetectionResult(@NonNull Home home) {
        return wifiDetector.createHomeDetectionResult(home, lastLocationProvider.getLastLocation());
    }

    /**
     * Dispatches a geofence event by the prefix of its id: beacon range enter, beacon range exit,
     * inner enter, inner exit. The home is looked up by homeId, not parsed from the id. Returns
     * null when the id matches no prefix or names a home no longer configured.
     */
    @Nullable
    public HomeGeofenceState handleHomeGeofence(String geofenceId, long homeId,
                                                long triggeredTs, long totalAlgorithmRunTs,
                                                String triggerType) {
        // Entering the outer beacon range only marks the home near and starts beacon scanning; got
        // home comes later from a beacon or the inner geofence.
        if (isEnteredHomeGeofenceForBeaconService(geofenceId)) {
            BringgLog.debug(TAG, "handleEnterToBeaconGeofence for home " + homeId);
            Home home = getHomeById(homeId);
            if (home == null) {
                BringgLog.error("handleEnterFromBeaconGeofence", "home for id "+homeId+" is null");
            } else {
                onNearHome("handleEnterToBeaconGeofence", home);
                beaconScanner.startBeaconServiceIfNeeded(home);
            }

            return HomeGeofenceState.ENTERED_HOME_BEACON_RANGE;
        } else if (isExitHomeGeofenceForBeaconService(geofenceId)) {
            // Wifi place detection and the search for this home's wifi stop even if the home is
            // not found.
            wifiDetector.stopPlaceDetection();
            wifiDetector.stopLookingForHomeWifi(homeId);

            Home home = getHomeById(homeId);
            if (home == null) {
                BringgLog.error("HomeGeofenceManager", "handleExitFromBeaconGeofence, home for id "+ homeId +" is null");
            } else {
                // Example: a beacon seen 12 s ago gives 12000 < 20000 and the exit is ignored; 25
                // s ago lets it through. A home never seen has sawBeaconTs 0, so the difference is
                // the current epoch time and the exit is not blocked.
                boolean discardLeftHome = (System.currentTimeMillis() - getSawBeaconTs(home)) < BEACON_SEEN_WINDOW_MS;

                if (discardLeftHome) {
                    long lastSeenBeacon = getSawBeaconTs(home);
                    BringgLog.info(TAG, "exit beacon geofence blocked by beacon detection, last saw beacon " +
                            (System.currentTimeMillis() - lastSeenBeacon) / 1000 + " seconds ago");
                } else {
                    onLeftHome("handleExitFromBeaconGeofence", home, triggeredTs, totalAlgorithmRunTs);
                    String source = "handleExitFromBeaconGeofence";
                    // Still in home after the first onLeftHome means that call returned early, for
                    // instance off shift or blocked by wifi; the exception is built only to log it
                    // as non-fatal, not thrown.
                    if (isInHome(home)) {
                        Exception e = new IllegalStateException("can't leave home outer geofence before leaving " +
                                "home inner geofence, make sure to call onLeftHome before you called this, " +
                                "source=" + source);
                        BringgLog.error(TAG, Utils.stackTraceToString(e));
                        BringgLog.nonFatal(e);
                        // make sure we left home if the inner geofence callback was missed
                        onLeftHome(source, home, triggeredTs, totalAlgorithmRunTs);
                    }

                    // The range exit is applied only to a home in NEAR_HOME; one still AT_HOME or
                    // already OUTSIDE_HOME is logged and left unchanged.
                    if (!isNearHome(home)) {
                        BringgLog.error(TAG, "ignoring exit home range - trying to exit different home, " +
                                "home=" + home.getId() + printHomeStatesLog());
                    } else {
                        BringgLog.info(LogTag.NEAR_HOME, "exit near home region from " + source +
                                "homeId=" + home.getId() + ", bluetoothEnabled=" +
                                BluetoothStateProvider.isBluetoothEnabled());

                        polygonRetryCount = 0;

                        // disable bluetooth again if automatically enabled in background
                        if (AutoBluetoothManagementMode.AUTO_MANAGE == home.getBeaconConfig().getAutoBluetoothManagementMode()
                                && !isInHome(home)
                                && storage.getBoolean("has_auto_enabled_bt_adapter", false)) {
                            // The flag is set in onNearHome only when it turned Bluetooth on
                            // itself; it is removed before disabling so it is cleared even if
                            // disabling fails, and the server hears only of a successful disable.
                            storage.remove("has_auto_enabled_bt_adapter");
                            boolean hasDisabled = BluetoothStateProvider.disableBluetoothAdapter();
                            if (hasDisabled) {
                                homeApi.updateBluetoothState(false, BluetoothTrigger.BEACON);
                            }
                            BringgLog.info(TAG, "disabled bluetooth in the background after leaving near " +
                                    "home, hasDisabled = " + hasDisabled + ", current bluetooth state = " +
                                    BluetoothStateProvider.getBluetoothState());
                        }

                        if (nearHomeStateListener != null) {
                            nearHomeStateListener.onExitNearHomeRange(source, home);
                        }

                        // Leaving the range moves the home to OUTSIDE_HOME while keeping its
                        // recorded timestamps.
                        HomeStateData outsideHomeState = buildHomeStateData(home, HomeState.OUTSIDE_HOME);
                        homeStates.put(home, outsideHomeState);
                        outsideHomeState.persist(storage, home.getId());
                        notifyStateChanged();
                    }

                    // Beacon scanning stops on every exit that passed the 20 second check, whether
                    // or not the home was near.
                    beaconScanner.stopBeaconService();
                }
            }

            return HomeGeofenceState.EXIT_HOME_BEACON_RANGE;
        } else if (isEnteredHomeGeofence(geofenceId)) {
            // Inner geofence entry: the home becomes near if it was outside, then wifi, beacon or
            // direct got-home handling follows, and the polygon check runs last when polygons are
            // enabled.
            BringgLog.debug(TAG, "handleGotHomeGeofenceAlert for home " + homeId);

            Home home = getHomeById(homeId);

            // An unknown home id changes nothing, yet ENTERED_HOME_GEOFENCE_RANGE is still
            // returned.
            if (home == null) {
                String message = "handleGotHomeGeofenceAlert - home is null for " + homeId;
            } else {
                // Sets NEAR_HOME directly rather than through onNearHome, so this step neither
                // enables Bluetooth nor calls nearHomeStateListener.
                if (!isNearHome(home) && !isInHome(home)) {
                    HomeStateData nearHomeState = buildHomeStateData(home, HomeState.NEAR_HOME);
                    homeStates.put(home, nearHomeState);
                    nearHomeState.persist(storage, home.getId());
                    notifyStateChanged();
                }

                // Wifi already in range means got home right away, returning before the beacon and
                // polygon steps; otherwise detection starts and its callback may report got home
                // later while this method goes on.
                if (home.getHomeWifiDetectionConfig().useWifiToDetectGotHome()) {
                    WifiDetectionResult wifiDetectionResult = getWifiDetectionResult(home);
                    // In range ends the method; out of range falls through to detection in the
                    // branch below.
                    if (wifiDetectionResult != null && wifiDetectionResult.getResult().isWithinWifiRange()) {
                        handleGotHome(TAG, home, "wifi", triggeredTs, totalAlgorithmRunTs);
                        return HomeGeofenceState.ENTERED_HOME_GEOFENCE_RANGE;
                    } else {
                        startWifiDetection(home, triggeredTs, totalAlgorithmRunTs);
                    }
                }

                // With beacons, got home waits for a beacon sighting or, failing that, the
                // fallback timer; a sighting reaching handleGotHome cancels the timer.
                if (home.isBeaconEnabled()) {
                    beaconScanner.startBeaconServiceIfNeeded(home);
                    String source = "HomeGeofenceManager";
                    if (isInHome(home)) {
                        BringgLog.error(TAG, "addEnterHomeFallbackItemToMap(): already in home, home id: " + home.getId());
                    } else if (!enterHomeFallbackItems.containsKey(home.getId())) {
                        BringgLog.info(source, "addEnterHomeFallbackItemToMap(): home id: " + home.getId());
                        // fallback: handle got home after the configured delay unless canceled before
                        Timer timer = new Timer();
                        // Each fallback gets its own java.util.Timer, which runs the task on that
                        // timer's background thread after this many milliseconds.
                        long handleGotHomeDelayMs = home.getBeaconConfig().getEnterHomeValidDelay() ;
                        timer.schedule(new EnterHomeFallbackTask(HomeBaseGeofenceManager.this, home,
                                triggeredTs, totalAlgorithmRunTs), handleGotHomeDelayMs);
                        EnterHomeFallbackEventItem enterHomeEventItem =
                                new EnterHomeFallbackEventItem(timer, home, triggeredTs, source);
                        enterHomeFallbackItems.put(home.getId(), enterHomeEventItem);
                    }
                } else {
                    // Without beacons, the geofence entry itself counts as got home, reported with
                    // the caller's trigger type.
                    handleGotHome(TAG, home, triggerType, triggeredTs, totalAlgorithmRunTs);
                }

                // May call handleGotHome a second time, which returns at its already-in-home check
                // if an earlier step already marked the home.
                if (home.isPolygonEnabled())
                    notifyLocationUpdatedForPolygon(lastLocationProvider.getLastLocation(), home,
                            triggeredTs, totalAlgorithmRunTs, "handleGotHomeGeofenceAlert");
            }

            return HomeGeofenceState.ENTERED_HOME_GEOFENCE_RANGE;
        } else if (isExitHomeGeofence(geofenceId)) {
            // Inner geofence exit: runs onLeftHome when the home is known, then the polygon check,
            // which returns at once for a null home.
            BringgLog.debug(TAG, "handleLeftHomeGeofenceAlert for home " + homeId);

            Home home = getHomeById(homeId);
            if (home != null) {
                onLeftHome("handleLeftHomeGeofenceAlert", home, triggeredTs, totalAlgorithmRunTs);
            }

            // Given the home has just been processed for left home, a location inside the polygon
            // here can report got home again.
            notifyLocationUpdatedForPolygon(lastLocationProvider.getLastLocation(), home,
                    triggeredTs, totalAlgorithmRunTs, "handleLeftHomeGeofenceAlert");
            return HomeGeofenceState.EXIT_HOME_GEOFENCE_RANGE;
        }

        return null;
    }

    public void startBeaconServiceIfNeeded(@NonNull Home home) {
        beaconScanner.startBeaconServiceIfNeeded(home);
    }

    /**
     * Removes and cancels the pending fallback for a home. With shouldHandleGotHome true, the
     * pending entry is turned into a got-home of type geofence using its stored source and home
     * but the new timestamps. Does nothing when no entry exists.
     */
    public void cancelEnterHomeFallbackTimer(long homeId, boolean shouldHandleGotHome,
                                             long beginRunTs, long algorithmRunTs) {
        // Removing first makes a second call for the same id a no-op, so one fallback never
        // produces two got-home reports.
        EnterHomeFallbackEventItem enterHomeEventItem = enterHomeFallbackItems.remove(homeId);
        if (enterHomeEventItem != null) {
            enterHomeEventItem.getTimer().cancel();

            // false just drops the fallback, as handleGotHome itself does once a got home is
            // already being processed.
            if (shouldHandleGotHome) {
                handleGotHome(enterHomeEventItem.getSource(),
                        enterHomeEventItem.getHome(),
                        TYPE_GEOFENCE,
                        beginRunTs,
                        algorithmRunTs);
            } else {
                BringgLog.info(TAG, "cancelEnterHomeFallbackTimer(): home id: " + enterHomeEventItem.getHome().getId());
            }

            // Debugging listeners hear of the cancellation only when an entry existed.
            for (DebuggingHomeDetectionListener listener : debuggingListeners) {
                listener.onEnterHomeCanceled(enterHomeEventItem, shouldHandleGotHome,
                        beginRunTs, algorithmRunTs);
            }
        }
    }

    @NonNull
    public List<HomeGeofence> getHomeGeofences() {
        return geofenceGenerator.getGeofences();
    }

    /**
     * Exact double comparison, so only coordinates identical to a configured home's lat and lng
     * match.
     */
    public boolean isHomeCoordinates(@NonNull List<Home> homeList,
                                     double lat,
                                     double lng) {
        for (Home home : homeList) {
            if ((home.getLat() == lat) && (home.getLng() == lng)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the location is within the global check-in radius of any configured home, not a
     * particular one.
     */
    @Override
    public boolean isWithinHomeRadius(@NonNull Location location) {
        for (Home home : configProvider.getConfiguration().getHomeList()) {
            double distance = LocationUtil.distanceBetween(location, home.getLat(), home.getLng());
            if (distance <= configProvider.getConfiguration().getHomeCheckInRadius()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the timestamp reported to the server: a recent beacon for beacon homes; otherwise a
     * recent car Bluetooth event, then a recent polygon flag; otherwise beginRunTs with type
     * geofence. Example: algorithmRunTs 0, max difference 60000, beginRunTs 1000000, beacon seen
     * at 970000 gives 30000 < 60000, so type beacon at 970000.
     */
    @VisibleForTesting
    @NonNull
    public TimestampItem resolveTimestamp(@NonNull Home home,
                                          long carBtTs,
                                          long beginRunTs,
                                          long algorithmRunTs) {
        long resolvedTimestamp = 0;
        String timestampType = TYPE_GEOFENCE;
        long carBtDiff = configProvider.getConfiguration().getMaxCarBTConnectionTimeDiffMs();
        // A configured car Bluetooth difference of 0 makes this 0, which disables the car
        // Bluetooth branch below.
        long maxTsDiffCarBt = carBtDiff == 0 ? 0 : algorithmRunTs + carBtDiff;
        // The allowed gap grows with algorithmRunTs, so a long detection run widens the window for
        // older sightings.
        long maxTsDiffBeacon = algorithmRunTs + home.getBeaconConfig().getMaxDifferenceTs();

        // Beacon homes never consider car Bluetooth or polygon times, even when no beacon is
        // recent.
        if (home.isBeaconEnabled()) {
            // a recently seen beacon gives the best timestamp
            long lastSawBeaconTs = getSawBeaconTs(home);
            if (beginRunTs - lastSawBeaconTs < maxTsDiffBeacon) {
                timestampType = "beacon";
                resolvedTimestamp = lastSawBeaconTs;
                BringgLog.debug(TAG, "beacon ts: " + lastSawBeaconTs);
            }
        } else {
            // a recent car bluetooth event is used if within the allowed difference, otherwise the polygon flag
            if (carBtTs > 0 && maxTsDiffCarBt > 0 && (beginRunTs - carBtTs) < maxTsDiffCarBt) {
                timestampType = "car_bluetooth";
                resolvedTimestamp = carBtTs;
                BringgLog.debug(TAG, "carBT ts: " + carBtTs);
            } else {
                // The polygon window reuses the beacon config's max difference.
                long maxTsDiffPolygon = algorithmRunTs + home.getBeaconConfig().getMaxDifferenceTs();
                if (home.isPolygonEnabled()) {
                    long statusFlagInPolygonTs = storage.getLong("status_flag_in_polygon_ts");
                    if (beginRunTs - statusFlagInPolygonTs < maxTsDiffPolygon) {
                        timestampType = "polygon";
                        resolvedTimestamp = statusFlagInPolygonTs;
                        BringgLog.debug(TAG, "polygon ts: " + statusFlagInPolygonTs);
                    }
                }
            }
        }

        // Only the timestamp falls back: a chosen source whose time is 0 keeps its type but
        // reports beginRunTs.
        if (resolvedTimestamp == 0) {
            // fallback - trigger timestamp
            resolvedTimestamp = beginRunTs;
        }

        BringgLog.debug(TAG, "current ts: " + resolvedTimestamp);
        return new TimestampItem(resolvedTimestamp, timestampType);
    }


    /**
     * Marks a home AT_HOME and reports it. Returns early when already at home or off shift.
     * Otherwise the fallback is dropped, the timestamp resolved from the car Bluetooth disconnect
     * time, state written, and then either run closing is asked or got home is reported directly.
     */
    @VisibleForTesting
    public void handleGotHome(@NonNull String source, @NonNull Home home, @NonNull String type, long beginRunTs, long algorithmRunTs) {
        // This guard makes repeated triggers from wifi, beacon, polygon and geofence harmless once
        // one has marked the home.
        if (isInHome(home)) {
            BringgLog.warn(TAG, "onGotHome ignored - already in home, " +
                    "event home=" + home + printHomeStatesLog() + "; source " + source+"; type "+type);
            return;
        }
        if (!shiftStateProvider.isOnShift()) {
            BringgLog.error(TAG, "onGotHome called while user is off shift: home = " + home);
            return;
        }

        // Resetting retries here keeps the relaxed polygon check from carrying over to the next
        // visit.
        polygonRetryCount = 0;
        // Dropping the fallback first stops its timer from firing a second got home for this
        // visit.
        cancelEnterHomeFallbackTimer(home.getId(), false, beginRunTs, algorithmRunTs);
        TimestampItem timestampItem = resolveTimestamp(home, lastCarBtDisconnectTs, beginRunTs, algorithmRunTs);
        WifiDetectionResult wifiDetectionResult = getWifiDetectionResult(home);
        // State is AT_HOME before any report or dialog, so isInHome is true while run closing is
        // still waiting for an answer.
        setAtHome(home, type, timestampItem.getTimestamp(), wifiDetectionResult);

        BringgLog.info(TAG, "onGotHome(): source = " + source + " type = " + type +
                ", wifiDetection=" + (wifiDetectionResult));
        if (homeEventReporter != null) {
            homeEventReporter.onGotHome(home, type, wifiDetectionResult);
        }

        // When the app may block ending the run, the event is parked in pendingGotHome and the
        // interactor asked; its answer reaches reportGotHome through runClosingCallback. With no
        // interactor, the parked event is reported as dismissed when onLeftHome runs.
        if (configProvider.getConfiguration().isEnableMobileToBlockEndRun()) {
            synchronized (RUN_CLOSING_LOCK) {
                pendingGotHome = new GotHomeEvent(home.getId(), type, timestampItem.getTimestamp());
            }

            if (runClosingInteractor != null) {
                runClosingInteractor.askIfNeedToCloseRun(type, timestampItem.getTimestamp(),
                        home.getId(), runClosingCallback);
            }
        } else {
            // Direct report with a fresh model built from the last known location.
            reportGotHome(runClosingCallback.createReportModel(), type, timestampItem.getTimestamp(),
                    home.getId(), wifiDetectionResult);
        }

        for (DebuggingHomeDetectionListener listener : debuggingListeners) {
            // notify on raw source/ts for debugging purposes
            listener.onGotHome(runClosingCallback.createReportModel(), source, type,
                    timestampItem.getTimestamp(), home.getId());
        }

        // Manual and beacon got-home schedule wifi learning themselves with a source string, in
        // onGotHomeManuallyByDriver and onGotHomeByBeacon.
        if (!"manual".equals(type) && !"beacon".equals(type)) {
            wifiDetector.scheduleHomeWifiLearning(home);
        }
    }

    /**
     * Checks a location against the home's polygon: inside saves the flag and reports got home;
     * too inaccurate is ignored; outside every home's check-in radius reports left home; otherwise
     * the retry count grows and the home is either marked near or, when at home beyond the safe
     * radius, has its polygon flag cleared.
     */
    @VisibleForTesting
    public void notifyLocationUpdatedForPolygon(Location location, Home home, long beginRunTs,
                                                long algorithmRunTs, String source) {
        BringgLog.debug(TAG, "notifyLocationUpdatedIfNeeded from " + source);
        // Returns before the null location check, so a null home or disabled polygon is never
        // logged as a configuration error.
        if (home == null || !home.isPolygonEnabled()) return;
        Merchant.MerchantConfig merchantConfig = getAndValidateConfiguration(location, "notifyLocationUpdateForPolygon");

        if (merchantConfig == null) return;

        int numOfMinCoordinatesInsidePolygon = merchantConfig.getNumOfMinCoordinatesInsidePolygon();
        int homePolygonCheckRetries = merchantConfig.getHomePolygonCheckRetries();
        double polygonAccuracyDivider = merchantConfig.getPolygonAccuracyDivider();

        // make coordinates check more flexible
        if (polygonRetryCount > homePolygonCheckRetries)
            numOfMinCoordinatesInsidePolygon--;

        // Example: 3 required coordinates with 2 allowed retries; after 3 failed checks the count
        // 3 exceeds 2, so 2 coordinates inside are enough.
        boolean isInsidePolygon = PolygonUtils.isLocationInsidePolygon(getPolygonCoordinates(home), location,
                numOfMinCoordinatesInsidePolygon, polygonAccuracyDivider);

        if (isInsidePolygon) {
            BringgLog.debug(TAG, "inside polygon");
            savePolygonFlag(true);
            handleGotHome("notifyLocationUpdateForPolygon", home, "polygon", beginRunTs, algorithmRunTs);
        } else if (location.getAccuracy() > merchantConfig.getHomeAccuracyToDiscard()) {
            BringgLog.debug(TAG, "notify location update: location discarded due to accuracy");
        } else if (!isWithinHomeRadius(location)) {
            onLeftHome("notifyLocationUpdateForPolygon", home, beginRunTs, algorithmRunTs);
        } else {
            // Only fixes inside the radius but outside the polygon count toward relaxing later
            // checks.
            polygonRetryCount++;

            BringgLog.debug(TAG, "outside polygon");
            // At home but past the safe radius only clears the polygon flag and leaves the state
            // AT_HOME; otherwise onNearHome, which is a no-op when already near or at home.
            if (isInHome(home) && LocationUtil.distanceBetween(location, home.getLat(), home.getLng()) > home.getSafePolygonRadius()) {
                savePolygonFlag(false);
            } else {
                onNearHome("notifyLocationUpdateForPolygon", home);
            }
        }
    }

    /**
     * Handles a left-home trigger. Wifi search stops first. For a home AT_HOME, a recent beacon,
     * wifi still in range with blocking enabled, or being off shift ends it early; otherwise any
     * parked got home is reported as dismissed, then reportLeftHome runs. For a home not AT_HOME,
     * a pending fallback may record a left-home time. A quick exit after entry cancels the
     * fallback.
     */
    public void onLeftHome(@NonNull String source, @NonNull Home home, long triggeredTs, long totalAlgorithmRunTs) {
        wifiDetector.stopLookingForHomeWifi(home.getId());
        // A home that is not AT_HOME is only logged here; the method still goes on to the
        // off-shift check and the fallback handling.
        boolean isLeftHomeInHome = isInHome(home);
        if(!isLeftHomeInHome) {
            BringgLog.error(TAG, "onLeftHome called with a different home than current "+
                    "- event home=" + home +
                    printHomeStatesLog());
        }
        // Off shift returns before the drive-by step, leaving any pending fallback timer running.
        if(!shiftStateProvider.isOnShift()) {
            BringgLog.error(TAG, "onLeftHome called while user is off shift, home = "+isLeftHomeInHome);
            return;
        }
        WifiDetectionResult currentDetectionResult = getWifiDetectionResult(home);
        if (isLeftHomeInHome) {
            BringgLog.debug(TAG, "onLeftHome" + printHomeStatesLog() + ", " +
                    "left=" + home + printHomeStatesLog());

            // Same 20 second beacon window as the beacon range exit; the home stays AT_HOME when
            // blocked.
            boolean discardLeftHome = (System.currentTimeMillis() - getSawBeaconTs(home)) < BEACON_SEEN_WINDOW_MS;
            if (discardLeftHome) {
                BringgLog.info(TAG, "left home blocked by beacon detection, source=" + source +
                        ", last saw beacon " + (System.currentTimeMillis() - getSawBeaconTs(home)) / 1000 + " seconds ago" + printHomeStatesLog());
                return;
            }

            // A tracker is started when none exists, a reporter is set and wifi is still in range;
            // an existing tracker is fed this result instead and dropped once it returns true.
            if (currentDetectionResult != null) {
                if (wifiLeaveHomeTracker == null && homeEventReporter != null
                        && currentDetectionResult.getResult().isWithinWifiRange() && homeEventReporter != null) {
                    HomeBlockTracker tracker = new HomeBlockTracker(home, locationUpdateProvider,
                            lastLocationProvider, wifiDetector, homeEventReporter,
                            this, executors);
                    wifiLeaveHomeTracker = tracker;
                    // start tracking from the current wifi result and location, only once
                    if (tracker.blockStartTimeMillis == 0) {
                        tracker.firstWifiResult = currentDetectionResult;
                        tracker.blockStartTimeMillis = System.currentTimeMillis();
                        Location lastLocation = lastLocationProvider.getLastLocation();
                        tracker.lastLocation = lastLocation;
                        if (lastLocation != null) {
                            tracker.firstBlockDistance =
                                    LocationUtil.distanceBetween(lastLocation, home.getLat(), home.getLng());
                        }
                        locationUpdateProvider.registerLocationListener(tracker);
                    }
                } else if (wifiLeaveHomeTracker != null &&
                        wifiLeaveHomeTracker.handleDetectionResult(currentDetectionResult)) {
                    // The tracker reported it is finished, so the next in-range leave starts a new
                    // one.
                    wifiLeaveHomeTracker = null;
                }
            }

            // Place detection stops whether or not the leave is blocked below.
            wifiDetector.stopPlaceDetection();

            // Blocking needs the configuration flag and a current in-range wifi result; a null
            // result never blocks.
            boolean shouldBlockByWifi = configProvider.getConfiguration().shouldBlockLeaveHomeByWifi()
                    && currentDetectionResult != null &&
                    currentDetectionResult.getResult().isWithinWifiRange();

            if (shouldBlockByWifi) {
                BringgLog.info(TAG, "left home blocked by wifi detection, source=" + source +
                        ", wifiResult=" + (currentDetectionResult == null ? "null" : currentDetectionResult.toString()) +
                        ", location= " + lastLocationProvider.getLastLocation());
                return;
            }

            // A got home still waiting on run closing is copied under the lock, its popup
            // dismissed, and reported as dismissed through the callback, reaching reportGotHome
            // before reportLeftHome below, so the server gets got home before left home.
            boolean enableMobileToBlockEndRun = configProvider.getConfiguration().isEnableMobileToBlockEndRun();
            if (enableMobileToBlockEndRun) {
                GotHomeEvent pendingGotHomeLocal = null;
                synchronized (RUN_CLOSING_LOCK) {
                    if (pendingGotHome != null) {
                        pendingGotHomeLocal = new GotHomeEvent(pendingGotHome.homeId, pendingGotHome.type, pendingGotHome.timestamp);
                    }
                }
                // timeDialogDisplayed stays 0 without an interactor, which the callback logs as
                // not set.
                if (pendingGotHomeLocal != null) {
                    long timeDialogDisplayed = 0;
                    if (runClosingInteractor != null) {
                        timeDialogDisplayed = runClosingInteractor.getTimeDialogDisplayed();
                        runClosingInteractor.dismissNeedToCloseRunPopup();
                    }
                    runClosingCallback.reportDismissedOnLeftHome(pendingGotHomeLocal.type,
                            pendingGotHomeLocal.timestamp, pendingGotHomeLocal.homeId,
                            timeDialogDisplayed);
                }
            }

            // Passes the wifi result computed above to the report, not a new one.
            reportLeftHome(source, home, triggeredTs, totalAlgorithmRunTs, currentDetectionResult);
        } else {
            // For a home entered but still waiting on its fallback, records the left-home time
            // while keeping NEAR_HOME; only when no left-home time is recorded yet.
            HomeStateData currentHomeStateData = homeStates.get(home);
            boolean updateBeaconSeen = hasPendingFallbackItemFromHome(home.getId()) &&
                    (currentHomeStateData == null || currentHomeStateData.getLeftHomeTs() == 0);

            if (updateBeaconSeen) {
                HomeStateData nearHomeState = currentHomeStateData = createHomeStateData(home,
                        HomeState.NEAR_HOME, getGotHomeTs(home), getSawBeaconTs(home),
                        triggeredTs, false, null, currentDetectionResult);
                homeStates.put(home, nearHomeState);
                nearHomeState.persist(storage, home.getId());
                notifyStateChanged();
            }
        }

        // Drive-by check on the pending fallback, run for both in-home and not-in-home cases.
        if (enterHomeFallbackItems.containsKey(home.getId())) {
            boolean cancelTimer = false;
            EnterHomeFallbackEventItem eventItem = enterHomeFallbackItems.get(home.getId());

            if (eventItem != null) {
                // when driving by (recently entered home, exited shortly after, timer still waiting)
                BeaconConfig beaconConfig = home.getBeaconConfig();
                // Example: entry triggered at 1000000 and exit at 1030000 gives 30000; with
                // maxValidDelayForDriveBy 60000 the fallback is cancelled without got home, while
                // a 90000 gap leaves it running.
                long gotHomeTimeDiff = triggeredTs - eventItem.getTriggeredTs();
                cancelTimer = gotHomeTimeDiff < beaconConfig.getMaxValidDelayForDriveBy();
            }

            if (cancelTimer) {
                cancelEnterHomeFallbackTimer(home.getId(), false, triggeredTs, totalAlgorithmRunTs);
            }
        }
    }

    /**
     * Joins the map entries with newlines for log lines; relies on the entries' toString.
     */
    @NonNull
    public String printHomeStatesLog() {
        return ", homeStates=" + TextUtils.join("\n", homeStates.entrySet());
    }

    /**
     * Uses the current time as trigger time and 0 for the algorithm run time; it then goes through
     * the same checks as any other left-home trigger.
     */
    @Override
    public void onExitWifiRange(@NonNull Home home, @NonNull WifiDetectionResult currentDetectionResult) {
        long currentTimeStamp = System.currentTimeMillis();
        onLeftHome("wifi", home, currentTimeStamp, 0);
    }

    /**
     * Unknown ids log an error and return false.
     */
    public boolean isNearHome(long homeId) {
        Home home = getHomeById(homeId);
        if (home == null) {
            BringgLog.error(TAG, "isNearHome called with invalid homeId=" + homeId +
                    ", no home with this id was found in configuration");
            return false;
        }
        return isNearHome(home);
    }

    public boolean isNearHome(@NonNull Home home) {
        HomeStateData homeState = homeStates.get(home);
        return homeState != null && HomeState.NEAR_HOME == homeState.getHomeState();
    }

    @Override
    public boolean isInHome(long homeId) {
        Home home = getHomeById(homeId);
        if (home == null) {
            BringgLog.error(TAG, "isInHome called with invalid homeId=" + homeId +
                    ", no home with this id was found in configuration");
            return false;
        }
        return isInHome(home);
    }

    /**
     * A home with no state entry is treated as not at home.
     */
    public boolean isInHome(@NonNull Home home) {
        HomeStateData currentHomeState = homeStates.get(home);
        if (currentHomeState == null) {
            BringgLog.warn(TAG, "isInHome called with homeId=" + home.getId() +
                    ", no home state was set for this home");
            return false;
        }
        return currentHomeState.isInHome();
    }

    /**
     * Marks a home NEAR_HOME unless it is already near or at home, resets polygon retries, turns
     * Bluetooth on for beacon scanning when the home auto-manages it, and tells
     * nearHomeStateListener.
     */
    public void onNearHome(@NonNull String source, @NonNull Home nearHome) {
        if (isNearHome(nearHome) || isInHome(nearHome)) {
            return;
        }

        BringgLog.debug(TAG, "onNearHome changed to true, home=" + nearHome);
        BringgLog.info(LogTag.NEAR_HOME, "enter near " + nearHome + " region from " + source +
                ", bluetoothEnabled=" + BluetoothStateProvider.isBluetoothEnabled());

        polygonRetryCount = 0;

        // enable bluetooth for beacon detection, disabled again when leaving the near home range
        if (AutoBluetoothManagementMode.AUTO_MANAGE == nearHome.getBeaconConfig().getAutoBluetoothManagementMode()
                && BluetoothStateProvider.isBluetoothDisabled()) {
            boolean hasEnabled = BluetoothStateProvider.enableBluetooth();
            if (hasEnabled) {
                // Saved only when this code turned Bluetooth on, so the range exit turns it off
                // only in that case.
                storage.save("has_auto_enabled_bt_adapter", true);
                homeApi.updateBluetoothState(true, BluetoothTrigger.BEACON);
            }
            BringgLog.info(TAG, "enabled bluetooth in the background for beacon detection, hasEnabled = " +
                    hasEnabled + ", current bluetooth state = " + BluetoothStateProvider.getBluetoothState());
        }
        if (nearHomeStateListener != null) {
            nearHomeStateListener.onEnterNearHomeRange(source, nearHome);
        }

        HomeStateData nearHomeState = buildHomeStateData(nearHome, HomeState.NEAR_HOME);
        homeStates.put(nearHome, nearHomeState);
        nearHomeState.persist(storage, nearHome.getId());
        notifyStateChanged();
    }

    /**
     * Polygon got-home attempt with the same relaxation rule; passes 0 for both run timestamps to
     * handleGotHome, and a miss adds one retry.
     */
    public void tryGotHomeWithPolygon(@NonNull Merchant.MerchantConfig merchantConfig,
                                      Home home,
                                      Location location) {
        int numOfMinCoordinatesInsidePolygon = merchantConfig.getNumOfMinCoordinatesInsidePolygon();
        double polygonAccuracyDivider = merchantConfig.getPolygonAccuracyDivider();
        int homePolygonCheckRetries = merchantConfig.getHomePolygonCheckRetries();

        // make coordinates check more flexible
        if (polygonRetryCount > homePolygonCheckRetries)
            numOfMinCoordinatesInsidePolygon--;

        boolean locationIsInsidePolygon = PolygonUtils.isLocationInsidePolygon(getPolygonCoordinates(home),
                location, numOfMinCoordinatesInsidePolygon, polygonAccuracyDivider);

        if(locationIsInsidePolygon) {
            handleGotHome("tryGotHome", home, "polygon", 0, 0);
        } else {
            BringgLog.debug(TAG, "tryGotHome: location isn't inside polygon. " +
                    "retry count = " + polygonRetryCount);
            polygonRetryCount++;
        }
    }

    /**
     * Polygon left-home attempt: outside only clears the polygon flag and does not run onLeftHome;
     * inside counts a retry. The retry counter is shared with the got-home checks.
     */
    public void tryLeftHomeWithPolygon(@NonNull Merchant.MerchantConfig merchantConfig,
                                       Home home,
                                       Location location) {
        int homePolygonCheckRetries = merchantConfig.getHomePolygonCheckRetries();
        int numOfMinCoordinatesInsidePolygon = merchantConfig.getNumOfMinCoordinatesInsidePolygon();
        double polygonAccuracyDivider = merchantConfig.getPolygonAccuracyDivider();

        // make coordinates check more flexible
        if (polygonRetryCount > homePolygonCheckRetries)
            numOfMinCoordinatesInsidePolygon--;

        // Uses the relaxed coordinate count, so more retries make a location easier to call inside
        // and so harder to call left.
        if (!PolygonUtils.isLocationInsidePolygon(getPolygonCoordinates(home),
                location,
                numOfMinCoordinatesInsidePolygon,
                polygonAccuracyDivider)) {
            savePolygonFlag(false);
        } else {
            BringgLog.debug(TAG, "tryLeftHome: location is inside polygon. " +
                    "retry count = " + polygonRetryCount);
            polygonRetryCount++;
        }
    }


    /**
     * Returns the merchant config, or null when the location, merchant or merchant config is
     * missing, logging the missing one under the caller's source tag.
     */
    public Merchant.MerchantConfig getAndValidateConfiguration(@Nullable Location location, String source) {
        if (location == null) {
            BringgLog.error(source, "location is null");
            return null;
        }
        Merchant merchant = configProvider.getConfiguration().getMerchant();
        if (merchant == null) {
            BringgLog.error(source, "merchant is null");
            return null;
        }
        Merchant.MerchantConfig merchantConfig = merchant.getMerchantConfig();
        if (merchantConfig == null) {
            BringgLog.error(source, "merchant config is null");
            return null;
        }
        return merchantConfig;
    }

    /**
     * Returns null when either the home's or the location's coordinates are invalid, or the
     * location is null; otherwise the distance from LocationUtil.
     */
    @Override
    @Nullable
    public Float getDistanceToHome(@NonNull Home home, @Nullable Location currentLocation) {
        if (!LocationUtil.isValidCoordinate(home.getLat()) || !LocationUtil.isValidCoordinate(home.getLng())) {
            return null;
        } else if (currentLocation == null || !LocationUtil.isValidCoordinate(currentLocation.getLatitude()) ||
                !LocationUtil.isValidCoordinate(currentLocation.getLongitude())) {
            return null;
        } else {
            return LocationUtil.distanceBetween(home.getLat(), home.getLng(),
                    currentLocation.getLatitude(), currentLocation.getLongitude());
        }
    }

    /**
     * Resolves the home named by a geofence id of either family, enter or exit; wrong-length ids
     * log an error and return null.
     */
    public Home getHomeByGeofenceId(String geofenceIdStr) {
        String[] geofenceId = geofenceIdStr.split("_");
        String enterType = null;
        if (geofenceId.length != 3) {
            BringgLog.error("getHomeByGeofenceId", "invalid array length, geofenceId = " + geofenceIdStr);
        } else {
            enterType = geofenceId[0];
        }

        // A wrong-length id leaves enterType null and returns here, before getHomeIdFromGeofence.
        if (!("home".equals(enterType) || "home-for-beacon".equals(enterType))) return null;
        Long homeId = getHomeIdFromGeofence(geofenceIdStr);
        if (homeId == null) return null;

        return getHomeById(homeId);
    }

    /**
     * A pending fallback means the inner geofence was entered and got home is waiting on a beacon
     * or the timer.
     */
    public boolean hasPendingFallbackItemFromHome(long homeId) {
        return enterHomeFallbackItems.containsKey(homeId);
    }

    /**
     * Resets every configured home to OUTSIDE_HOME with zeroed timestamps and persists it, stops
     * wifi searches and place detection, drops the parked got home, and cancels and clears all
     * fallback timers.
     */
    public void clearHomeState() {
        for (Home home : getHomeList()) {
            wifiDetector.stopLookingForHomeWifi(home.getId());
            HomeStateData homeState = createHomeStateData(home,
                    HomeState.OUTSIDE_HOME, 0, 0, 0, false, null, null);
            homeStates.put(home, homeState);
            homeState.persist(storage, home.getId());
            notifyStateChanged();
        }
        wifiDetector.stopPlaceDetection();
        // Cleared under the lock so a concurrent onLeftHome reads either the old event or null.
        synchronized (RUN_CLOSING_LOCK) {
            pendingGotHome = null;
        }
        for (EnterHomeFallbackEventItem enterHomeEventItem : enterHomeFallbackItems.values()) {
            enterHomeEventItem.getTimer().cancel();
        }
        enterHomeFallbackItems.clear();
    }

    /**
     * Reports got home for the home owning a beacon, or returns null when none owns it.
     */
    @Nullable
    public Home onGotHomeByBeacon(@NonNull String beaconId,
                                  @Nullable Double distanceFromBeacon) {
        Home home = getHomeByBeaconId(beaconId);
        if (home == null) {
            BringgLog.error(TAG, "onGotHomeByBeacon - can't find home with beacon id=" + beaconId);
            return null;
        }
        long triggeredTs = System.currentTimeMillis();
        // handleGotHome may return early when already at home or off shift; the state write below
        // happens either way.
        handleGotHome("enterBeaconRegion", home, "beacon", triggeredTs, 0);
        // Overwrites state with AT_HOME, gotHome and beacon times both set to now, leftHomeTs 0
        // and the beacon distance, so each sighting refreshes the 20 second block window.
        HomeStateData homeState = createHomeStateData(home, HomeState.AT_HOME,
                triggeredTs, triggeredTs, 0, true, distanceFromBeacon, null);
        homeStates.put(home, homeState);
        homeState.persist(storage, home.getId());
        notifyStateChanged();
        // Beacon got-home schedules learning keyed by the beacon id, because handleGotHome skips
        // learning for type beacon.
        wifiDetector.scheduleHomeWifiLearning(beaconId, home);
        return home;
    }


    /**
     * Sends a got-home report. The home is set AT_HOME with beginRunTs, which for handleGotHome
     * and the callback is the already resolved timestamp; an unknown home id only logs and still
     * reports. The parked event is cleared, the ETA iteration cancelled, and the listener notified
     * on the main thread.
     */
    public void reportGotHome(@NonNull GotHomeReportModel gotHomeReportModel, String type, long beginRunTs,
                              long homeId, @Nullable WifiDetectionResult wifiDetectionResult) {
        if (configProvider.getConfiguration().getFeatureFlags().enableRoamingDebugLogs()) {
            RoamingLogger.INSTANCE.onGotHome();
        }

        // Marks the send time before the home lookup and logging, ahead of the API call.
        gotHomeReportModel.setTimeBeingSent();
        Home home = getHomeById(homeId);
        if (home != null) {
            gotHomeReportModel.setWifiDetectionResult(wifiDetectionResult);
            // Repeats the AT_HOME write from handleGotHome, now with the wifi result from the
            // report.
            setAtHome(home, type, beginRunTs, wifiDetectionResult);
        } else {
            BringgLog.error(TAG, "notifyGotHome couldn't find home with id " + homeId + " home state can't be updated");
        }
        String messageToLog = "reporting got home event, " +
                "model=" + gotHomeReportModel.toJson() +
                ", type=" + type +
                ", homeId=" + homeId;
        // After this any later onLeftHome finds no parked event and does not report a dismissal.
        synchronized (RUN_CLOSING_LOCK) {
            pendingGotHome = null;
        }
        // Pending location history is uploaded before the got-home call is made.
        locationHistoryReporter.uploadPendingLocationHistory(lastLocationProvider.getLastLocation());
        homeApi.gotHome(gotHomeReportModel, type, beginRunTs, homeId);

        etaHomeSenderProvider.getEtaHomeSender().cancelNextIterationForCalcETA();


        // Same local-copy pattern as in reportLeftHome, run on the main thread.
        if (stateChangedListener != null) {
            HomeStateChangedListener stateChangedListener = this.stateChangedListener;
            executors.mainThread().execute(stateChangedListener::onGotHome);
        }
    }

    public void addDebuggingHomeDetectionListener(@NonNull DebuggingHomeDetectionListener debuggingHomeDetectionListener) {
        debuggingListeners.add(debuggingHomeDetectionListener);
    }

    public void removeDebuggingHomeDetectionListener(@NonNull DebuggingHomeDetectionListener debuggingHomeDetectionListener) {
        debuggingListeners.remove(debuggingHomeDetectionListener);
    }

    /**
     * Persisted so the constructor restores it; reportLeftHome uses it to time leaving home.
     */
    @Override
    public void onCarBTDeviceConnected(@NonNull BluetoothDevice bluetoothDevice) {
        lastCarBtConnectTs = System.currentTimeMillis();
        storage.save("last_car_bt_device_connect_ts", lastCarBtConnectTs);
    }

    /**
     * Persisted so the constructor restores it; handleGotHome uses it to time getting home.
     */
    @Override
    public void onCarBTDeviceDisconnected() {
        lastCarBtDisconnectTs = System.currentTimeMillis();
        storage.save("last_car_bt_device_disconnect_ts", lastCarBtDisconnectTs);
    }

    public void setNearHomeStateListener(@Nullable NearHomeStateListener listener) {
        this.nearHomeStateListener = listener;
    }


    /**
     * Aggregate state over all homes: any AT_HOME wins, then any NEAR_HOME, else OUTSIDE_HOME.
     */
    @NonNull
    public HomeState getHomeState() {
        // An empty configured home list returns OUTSIDE_HOME even if stale entries remain in
        // homeStates.
        if (getHomeList().isEmpty()) {
            return HomeState.OUTSIDE_HOME;
        }

        Collection<HomeStateData> currentHomeStates = homeStates.values();
        for (HomeStateData value : currentHomeStates) {
            if (HomeState.AT_HOME == value.getHomeState()) {
                return HomeState.AT_HOME;
            }
        }

        for (HomeStateData value : currentHomeStates) {
            if (HomeState.NEAR_HOME == value.getHomeState()) {
                return HomeState.NEAR_HOME;
            }
        }

        return HomeState.OUTSIDE_HOME;
    }

    public void setHomeEventReporter(@Nullable HomeEventReporter homeEventReporter) {
        this.homeEventReporter = homeEventReporter;
    }

    /**
     * True while the home is at home, near, or waiting on an enter-home fallback.
     */
    public boolean isAtHomeArea(long homeId) {
        return isInHome(homeId) || isNearHome(homeId) || hasPendingFallbackItemFromHome(homeId);
    }

    public void setRunClosingInteractor(@Nullable RunClosingInteractor runClosingInteractor) {
        this.runClosingInteractor = runClosingInteractor;
    }

    public void setRegionMonitor(@Nullable RegionMonitor regionMonitor) {
        this.regionMonitor = regionMonitor;
    }

    public void setHomeStateChangedListener(@Nullable HomeStateChangedListener homeStateChangedListener) {
        this.stateChangedListener = homeStateChangedListener;
    }

    /**
     * Manual got home from the driver, type "manual", with the current time as trigger and 0 as
     * algorithm run time.
     */
    public void onGotHomeManuallyByDriver(@NonNull Home home) {
        BringgLog.info(TAG, "onGotHomeManuallyByDriver() called with: home = [" + home + "]");
        String source = "manual"+"_"+home.getId();
        long triggeredTs = System.currentTimeMillis();
        handleGotHome("manualByDriver", home, "manual", triggeredTs, 0);
        // Learning is scheduled with source "manual_" plus the home id, even when handleGotHome
        // returned early.
        wifiDetector.scheduleHomeWifiLearning(source, home);
    }

    /**
     * Per-home state enums, updated only when some state changes.
     */
    @NonNull
    public LiveData<Map<Home, HomeState>> getHomeStateMapLiveData() {
        return homeStateMapLiveData;
    }

    @NonNull
    public LiveData<Map<Home, HomeStateData>> getHomeStateMap() {
        return homeStateLiveData;
    }

    /**
     * Only AT_HOME counts; NEAR_HOME homes do not.
     */
    @Override
    public boolean isInAnyHome() {
        for (HomeStateData value : homeStates.values()) {
            if (HomeState.AT_HOME == value.getHomeState()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Receives a finished got-home model from the run closing flow; createGotHomeListener supplies
     * the implementation that calls reportGotHome.
     */
    public interface NotifyGotHomeListener {
        void notifyGotHome(GotHomeReportModel gotHomeReportModel, String type, long beginRunTs, long homeId);
    }


    /**
     * Immutable record of a parked got home; onLeftHome copies it under RUN_CLOSING_LOCK and
     * reports from the copy.
     */
    public static class GotHomeEvent {
        public final long homeId;
        public final String type;
        public final long timestamp;

        public GotHomeEvent(long homeId, String type, long timestamp) {
            this.homeId = homeId;
            this.type = type;
            this.timestamp = timestamp;
        }
    }

    /**
     * Turns each run closing answer into a got-home report: every method builds a new model from
     * the last known location, records the answer and, where given, the dialog display time, and
     * passes it to notifyListener.
     */
    public static class RunCloseAnswerCallback implements AnswerCloseRunCallback {

        @NonNull
        public final NotifyGotHomeListener notifyListener;

        @NonNull
        public final LastLocationProvider locationProvider;

        public RunCloseAnswerCallback(@NonNull NotifyGotHomeListener notifyListener,
                                      @NonNull LastLocationProvider locationProvider) {
            this.notifyListener = notifyListener;
            this.locationProvider = locationProvider;
        }

        /**
         * No dialog was shown since there were no tasks, so no display time is recorded.
         */
        @Override
        public void reportDidNotDisplayDialogBecauseThereAreNoTasks(String type,
                                                                    long beginRunTs, long homeId) {
            GotHomeReportModel model = createReportModel();
            model.reportDidNotDisplayDialogBecauseThereAreNoTasks();
            notifyListener.notifyGotHome(model, type, beginRunTs, homeId);
        }

        @Override
        public void reportDismissedOnLeftHome(String type, long beginRunTs, long homeId,
                                              long timeDialogDisplayed) {
            // 0 means the display time is unknown, as when onLeftHome runs without an interactor;
            // the report is still sent.
            if (timeDialogDisplayed == 0) {
                BringgLog.warn(TAG, "reportDismissedOnLeftHome: timeDialogDisplayed was not set");
            }

            GotHomeReportModel model = createReportModel();
            model.reportDismissedOnLeftHome();
            model.reportDisplayedDialog(timeDialogDisplayed);
            notifyListener.notifyGotHome(model, type, beginRunTs, homeId);
        }

        @Override
        public void reportUserClickedKeepRun(String type, long beginRunTs, long homeId,
                                             long timeDialogDisplayed) {
            GotHomeReportModel model = createReportModel();
            model.reportUserClickedKeepRun();
            model.reportDisplayedDialog(timeDialogDisplayed);
            notifyListener.notifyGotHome(model, type, beginRunTs, homeId);
        }

        @Override
        public void reportUserClickedEndRun(String type, long beginRunTs, long homeId,
                                            long timeDialogDisplayed) {
            GotHomeReportModel model = createReportModel();
            model.reportUserClickedEndRun();
            model.reportDisplayedDialog(timeDialogDisplayed);
            notifyListener.notifyGotHome(model, type, beginRunTs, homeId);
        }

        /**
         * Also used by handleGotHome for direct reports and for the model handed to debugging
         * listeners.
         */
        @NonNull
        public GotHomeReportModel createReportModel() {
            return new GotHomeReportModel(locationProvider.getLastLocation());
        }
    }

}
