package evlaria;

import app.core.ShiftStatusResultHandler;
import app.core.ShiftSyncErrorCallback;
import app.core.SdkInitException;
import app.core.SdkProviders;
import app.core.TasksLoadedObserver;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.location.LocationListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import evlaria.account.EndPointConfigProvider;
import evlaria.account.EndpointsFetcher;
import evlaria.account.EnvironmentStore;
import evlaria.account.LoginApi;
import evlaria.account.LoginStateListener;
import evlaria.account.LoginSupervisor;
import evlaria.account.LogoutApi;
import evlaria.account.PostLoginOperations;
import evlaria.account.UserAccount;
import evlaria.account.UserCredentials;
import evlaria.account.oidc.OpenIdConnectDataProvider;
import evlaria.account.oidc.OpenIdConnectRemoteDataProvider;
import evlaria.actions.ActionSubmitter;
import evlaria.actions.ImageStorage;
import evlaria.actions.UserStateActionsProvider;
import evlaria.bluetooth.BluetoothStateReporter;
import evlaria.bluetooth.CarBluetoothDetector;
import evlaria.chat.ChatProvider;
import evlaria.chat.interfaces.ChatDataStore;
import evlaria.configuration.ConfigChangeNotifier;
import evlaria.configuration.ConfigUpdate;
import evlaria.configuration.ConfigurationChangeRegistry;
import evlaria.configuration.ConfigurationFetcher;
import evlaria.configuration.ConfigurationProvider;
import evlaria.configuration.ParkingDetectorConfigProvider;
import evlaria.configuration.resources.ResourceProvider;
import evlaria.configuration.resources.ResourcesRepository;
import evlaria.connection.BringgConnectivityChecker;
import evlaria.connection.CredentialChangeListener;
import evlaria.connection.NetworkConnectivityLiveData;
import evlaria.connection.SdkNetworkConnectionCallback;
import evlaria.connection.enums.BringgEnvironment;
import evlaria.connection.enums.StateNetwork;
import evlaria.connection.http.api.ApiManager;
import evlaria.connection.http.api.BringgRetryPolicy;
import evlaria.connection.http.api.EndpointsApiProvider;
import evlaria.connection.http.api.NetworkConnectionManager;
import evlaria.connection.http.base.BringgHttpRequestExecutor;
import evlaria.connection.http.callbacks.BringgHttpErrorCallBack;
import evlaria.connection.http.callbacks.BringgHttpErrorListener;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.callbacks.NetworkConnectionCallback;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.EnvironmentConfig;
import evlaria.connection.http.models.ServerConfig;
import evlaria.connection.http.models.WrappedRequest;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.connection.long_process_request.BringgAlraVioHttpRequestExecutor;
import evlaria.connection.long_process_request.AlraVioRequestMonitor;
import evlaria.connection.long_process_request.AlraVioResponseCallback;
import evlaria.connection.long_process_request.actions.AlraVioActionsHolder;
import evlaria.connection.realtime.BringgNetworkTrafficCallback;
import evlaria.connection.realtime.BringgRealTimeConnection;
import evlaria.connection.realtime.RealTimeClient;
import evlaria.connection.realtime.RealTimeConnectionLogger;
import evlaria.connection.realtime.RealtimeTaskEventListener;
import evlaria.connection.realtime.RealtimeWaypointEventListener;
import evlaria.connection.realtime.ReportableLocationRealTime;
import evlaria.connection.realtime.api.RealTimeConnectionEventCallback;
import evlaria.connection.realtime.api.RealTimeEventCallback;
import evlaria.connection.realtime.api.RealTimeEventCallbackSdkImpl;
import evlaria.connection.realtime.api.RealTimeEventDispatcher;
import evlaria.connection.realtime.api.RemoteTaskEventHandler;
import evlaria.connection.realtime.api.RemoteWaypointEventHandler;
import evlaria.connection.realtime.api.TaskEventHandlerListenerGenerator;
import evlaria.connection.services.RequestQueueExecutor;
import evlaria.content.RunDataProvider;
import evlaria.content.SdkTaskSerializer;
import evlaria.content.TaskActionRuleEvaluator;
import evlaria.content.TaskActionRuleFactory;
import evlaria.content.TaskPropertiesInjector;
import evlaria.content.TaskPropertiesJsExtractor;
import evlaria.content.actions.TaskStorageHandler;
import evlaria.content.announcements.AdminMessageEventListener;
import evlaria.content.announcements.AdminMessageRepository;
import evlaria.content.announcements.AdminMessageStorage;
import evlaria.content.breaks.BreakActions;
import evlaria.content.breaks.BreakActionsExecutor;
import evlaria.content.breaks.BreakRemoteEventHandler;
import evlaria.content.customer.CustomerActions;
import evlaria.content.customer.CustomerActionsExecutor;
import evlaria.content.floating_inventory.FloatingInventoryActionExecutor;
import evlaria.content.floating_inventory.FloatingInventoryActions;
import evlaria.content.floating_inventory.FloatingInventoryData;
import evlaria.content.infrastracture.AsyncDBAccessor;
import evlaria.content.infrastracture.PhoneNumberValidator;
import evlaria.content.inventory.InventoryActions;
import evlaria.content.inventory.InventoryActionsExecutor;
import evlaria.content.inventory.InventoryMemoryStorage;
import evlaria.content.inventory.InventoryUpdateExecutor;
import evlaria.content.inventory.SdkInventoryMemoryStorage;
import evlaria.content.inventory.TaskInventoryChangedListener;
import evlaria.content.polling.PollingHandler;
import evlaria.content.polling.PollingRequestType;
import evlaria.content.polling.PollingService;
import evlaria.content.polling.PollingUserStateProvider;
import evlaria.content.polling.SdkTaskFetcher;
import evlaria.content.polling.TaskFetcher;
import evlaria.content.runs.RunActions;
import evlaria.content.runs.RunActionsExecutor;
import evlaria.content.runs.RunsUpdatesHandler;
import evlaria.content.tasks.OnNewTaskEventListener;
import evlaria.content.tasks.TaskMemoryUpdater;
import evlaria.content.tasks.TasksBreaksMemoryStorage;
import evlaria.contents.ActivityEventReporter;
import evlaria.contents.Callback;
import evlaria.contents.CommentAddressApiProvider;
import evlaria.contents.DeliveryBlocksProvider;
import evlaria.contents.EmergencyClient;
import evlaria.contents.ParkingDrivingStateNotifier;
import evlaria.contents.ParkingDrivingStateNotifierProvider;
import evlaria.contents.ParkingReporter;
import evlaria.contents.ReportLocationProvider;
import evlaria.contents.TaskSilentReporterProvider;
import evlaria.contents.VehicleRepository;
import evlaria.contents.VehicleRepositoryImpl;
import evlaria.controllers.AnalyticsController;
import evlaria.controllers.HomeStateEventCallback;
import evlaria.controllers.HomeStateManager;
import evlaria.controllers.InventoryActionsConfigProvider;
import evlaria.controllers.InventoryItemActionsProvider;
import evlaria.controllers.LastLocationProvider;
import evlaria.controllers.TaskActionsProvider;
import evlaria.controllers.UserStatusUpdater;
import evlaria.controllers.diagnostics.ApiHealthChecker;
import evlaria.controllers.diagnostics.BringgApiDiagnoseRunner;
import evlaria.controllers.diagnostics.BringgDiagnoseLogger;
import evlaria.controllers.env.EnvironmentManager;
import evlaria.controllers.eta_to_home.ETAHomeSender;
import evlaria.controllers.eta_to_home.ETAToHomeManager;
import evlaria.controllers.geofence.WayPointGeofenceEvent;
import evlaria.controllers.geofence.WaypointGeofenceEvents;
import evlaria.controllers.monitored_objects.AccuracyChangedListener;
import evlaria.controllers.monitored_objects.AccuracyMonitor;
import evlaria.controllers.monitored_objects.BatteryMonitor;
import evlaria.controllers.monitored_objects.BatteryState;
import evlaria.controllers.monitored_objects.DistanceChangedListener;
import evlaria.controllers.monitored_objects.DistanceMonitor;
import evlaria.controllers.monitored_objects.SpeedChangedListener;
import evlaria.controllers.monitored_objects.SpeedMonitor;
import evlaria.controllers.network_events_counter.EventsCounterManager;
import evlaria.controllers.routeoptimization.RouteOptimizerProvider;
import evlaria.controllers.routeoptimization.RouteOptimizerProviderImpl;
import evlaria.controllers.scan.InventoryScanActions;
import evlaria.controllers.scan.InventoryScansExecutor;
import evlaria.controllers.scan.ScanActions;
import evlaria.controllers.scan.ScanActionsExecutor;
import evlaria.controllers.scan.TaskScanActions;
import evlaria.controllers.scan.TaskScansExecutor;
import evlaria.device.DeviceConfigurationSupervisor;
import evlaria.exceptions.BringgIllegalAccessException;
import evlaria.gson.util.GsonUtil;
import evlaria.history.TaskHistoryInteractor;
import evlaria.listeners.OnLeftHomeListener;
import evlaria.listeners.ThrottlingErrorListener;
import evlaria.location.BringgLocationFrequencyCallback;
import evlaria.location.DebuggingHomeDetectionListener;
import evlaria.location.GoogleApiTaskErrorListener;
import evlaria.location.activityDetection.ActivityChangedListener;
import evlaria.location.activityDetection.ActivityController;
import evlaria.location.activityDetection.ActivityDetectionUtils;
import evlaria.location.activityDetection.ActivityRecognitionIntentService;
import evlaria.location.activityDetection.ActivityRecognitionListener;
import evlaria.location.activityDetection.BluetoothCarConnectionProvider;
import evlaria.location.activityDetection.CarHandsFreeConnectionDataProvider;
import evlaria.location.activityDetection.ParkingDrivingStateListener;
import evlaria.location.activityDetection.UserProvider;
import evlaria.location.beacon.BeaconDetectionSupervisor;
import evlaria.location.beacon.BeaconDetector;
import evlaria.location.beacon.BeaconScanner;
import evlaria.location.geocode.BringgGeocodeProvider;
import evlaria.location.geofence.BringgGeofence;
import evlaria.location.geofence.BringgGeofenceProvider;
import evlaria.location.geofence.GeofenceErrorCallback;
import evlaria.location.geofence.GeofenceEventHandler;
import evlaria.location.geofence.GeofenceReceiver;
import evlaria.location.geofence.GeofenceStateListener;
import evlaria.location.geofence.GeofenceTransitionsIntentService;
import evlaria.location.geofence.HandsFreeInteraction;
import evlaria.location.geofence.TaskGeofenceGenerator;
import evlaria.location.geofence.WayPointOrderVerifier;
import evlaria.location.geofence.WayPointTransitionData;
import evlaria.location.home.HomeBaseGeofenceManager;
import evlaria.location.home.HomeEventReporter;
import evlaria.location.home.HomeStateHelper;
import evlaria.location.home.HomeWifiDetector;
import evlaria.location.home.LocationHistoryReporter;
import evlaria.location.locationreport.LocationReportFrequencyChooser;
import evlaria.location.locationreport.LocationReportInfo;
import evlaria.location.locationreport.SimpleLocationReporter;
import evlaria.location.locationreport.block.LocationBlocker;
import evlaria.location.parking_detection.ParkingActivityProvider;
import evlaria.location.parking_detection.ParkingDetector;
import evlaria.location.parking_detection.ParkingState;
import evlaria.location.regiondetection.RunClosingInteractor;
import evlaria.location.regiondetection.SmartAlert;
import evlaria.location.regiondetection.SmartAlertManager;
import evlaria.location.regiondetection.WaypointLocationTracker;
import evlaria.location.regiondetection.rules.GeofenceRuleVerifierImpl;
import evlaria.location.reporting.LocationEventAnalyticsReporter;
import evlaria.location.speedDetection.UserSpeed;
import evlaria.location.speedDetection.UserSpeedProvider;
import evlaria.location.status.LocationMonitorBroadcaster;
import evlaria.location.status.PowerConnectionBroadcaster;
import evlaria.location.trafficDetection.TrafficDetector;
import evlaria.location.trafficDetection.TrafficStatusCallback;
import evlaria.location.updates.LocationManager;
import evlaria.location.wifi.HomeWifiDetectorFactory;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.logging.db.LogFile;
import evlaria.logging.db.LogStorage;
import evlaria.logging.db.LogStorageProvider;
import evlaria.logging.debug.RoamingLogger;
import evlaria.logging.logger.PersistentLogger;
import evlaria.logging.report.LogsReportSupervisor;
import evlaria.models.AppConfiguration;
import evlaria.models.BringgUser;
import evlaria.models.DeliveryBlock;
import evlaria.models.Deposit;
import evlaria.models.Home;
import evlaria.models.LocationReportData;
import evlaria.models.User;
import evlaria.models.Waypoint;
import evlaria.models.configuration.ActivityDetectionConfig;
import evlaria.models.configuration.ApiKeyConfig;
import evlaria.models.configuration.Configuration;
import evlaria.models.configuration.ConfigurationConsumer;
import evlaria.models.configuration.interfaces.ParkingDetectorConfiguration;
import evlaria.models.tasks.Task;
import evlaria.notifications.RemoteTaskEventsCallback;
import evlaria.providers.BatteryStateProvider;
import evlaria.providers.BreakProvider;
import evlaria.providers.ChargingStatusProvider;
import evlaria.providers.ConfigProvider;
import evlaria.providers.CustomerPhoneProvider;
import evlaria.providers.DepositsProvider;
import evlaria.providers.ETAHomeSenderProvider;
import evlaria.providers.ForegroundServiceStateProvider;
import evlaria.providers.GeocodeProvider;
import evlaria.providers.GeofenceRegistrationProvider;
import evlaria.providers.InventoryActionsProvider;
import evlaria.providers.LastUserActivityProvider;
import evlaria.providers.LocationUpdateProvider;
import evlaria.providers.LocationWaypointProvider;
import evlaria.providers.NotificationProvider;
import evlaria.providers.NotificationProviderWrapper;
import evlaria.providers.PendingRequestDataProvider;
import evlaria.providers.RunDataStorageProvider;
import evlaria.providers.ShiftForegroundServiceStateProvider;
import evlaria.providers.ShiftStateProvider;
import evlaria.providers.TaskFetcherProvider;
import evlaria.providers.TaskPollingServiceProvider;
import evlaria.providers.TaskProvider;
import evlaria.providers.UserDepositsProvider;
import evlaria.providers.UserStatusProvider;
import evlaria.receivers.PowerConnectionReceiver;
import evlaria.reporting.EventReporter;
import evlaria.reporting.GeofenceTimelineEventReporter;
import evlaria.reporting.ShiftEventReporter;
import evlaria.services.controllers.ForegroundServiceManager;
import evlaria.shift.Achievement;
import evlaria.shift.CreatePendingShiftCallback;
import evlaria.shift.EndShiftCallback;
import evlaria.shift.GetShiftResultCallback;
import evlaria.shift.OnShiftEndListener;
import evlaria.shift.OnShiftStartedListener;
import evlaria.shift.Shift;
import evlaria.shift.ShiftAssignmentsPreconditionsChecker;
import evlaria.shift.ShiftEventsListener;
import evlaria.shift.ShiftPollingExecutor;
import evlaria.shift.ShiftPreconditionsChecker;
import evlaria.shift.ShiftStartedRegistry;
import evlaria.shift.ShiftStatusUpdater;
import evlaria.shift.StartShiftCallback;
import evlaria.storage.content.SdkDbStorage;
import evlaria.storage.db.DepositStorage;
import evlaria.storage.db.SecuredStorage;
import evlaria.storage.db.SecuredStorageProvider;
import evlaria.storage.db.encrypt.DatabasePasswordProvider;
import evlaria.storage.kvs.BringgKeyValueStorage;
import evlaria.storage.kvs.KeyValueStorage;
import evlaria.storage.kvs.SharedPreferencesWrapper;
import evlaria.tasks.NoteActions;
import evlaria.tasks.NoteActionsExecutor;
import evlaria.tasks.TaskActionsExecutor;
import evlaria.tasks.TaskMemoryStorage;
import evlaria.tasks.WaypointActions;
import evlaria.tasks.WaypointActionsExecutor;
import evlaria.tasks.cluster.ClusterActions;
import evlaria.tasks.cluster.ClusterActionsExecutor;
import evlaria.tasks.start.autoStart.StartTaskReporter;
import evlaria.tasks.start.autoStart.TaskAutomator;
import evlaria.util.DeviceCountryUtil;
import evlaria.util.DeviceData;
import evlaria.util.DeviceIdGenerator;
import evlaria.util.Executors;
import evlaria.util.PhoneNumberTool;
import evlaria.util.TimeUtil;
import evlaria.util.Utils;
import evlaria.util.event.Event;
import evlaria.util.ext.StringExtensions;
import evlaria.util.js.DuktapeJsEvaluator;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.jetbrains.annotations.Contract;

/**
 * Each implemented interface is a narrow view through which one collaborator sees this client, so
 * a component that asks for a ConfigProvider or a ShiftStateProvider gets this same object.
 * Because the constructor hands out this before all final fields are assigned, a collaborator that
 * calls back into the client from its own constructor can see fields that are still null; keep the
 * construction order below when adding or moving components.
 */
public class BringgSDKClient implements SdkProviders, HomeStateManager, ShiftStateProvider, BeaconScanner,
        ConfigProvider, LocationUpdateProvider, AccuracyChangedListener, SpeedChangedListener,
        DistanceChangedListener, BringgHttpErrorListener, BringgTaskStateListener, GeofenceErrorCallback,
        TaskPollingServiceProvider, UserStatusProvider, DepositStorage, OnNewTaskEventListener, LogoutApi,
        ChargingStatusProvider, LastLocationProvider, LocationReportInfo, BatteryStateProvider, ApiConfigProvider,
        CredentialChangeListener, GeofenceReceiver, GeofenceRegistrationProvider, BluetoothCarConnectionProvider,
        ParkingDetectorConfigProvider, ParkingActivityProvider, ConfigurationConsumer, SecuredStorageProvider,
        UserSpeedProvider, LastUserActivityProvider, RunDataStorageProvider, LocationHistoryReporter,
        ReportableLocationRealTime, TaskFetcherProvider, PollingUserStateProvider, StartTaskReporter,
        AsyncRequestCallback, InventoryActionsProvider, ETAHomeSenderProvider, LogStorageProvider,
        OnShiftEndedEventListener, ShiftStartedRegistry, RemotePushActions, ShiftEventsListener,
        evlaria.location.activityDetection.ActivityDetectionConfigProvider {
    /**
     * Log tag used by this client's own BringgLog calls; the methods that log under a shift or
     * login category pass a LogTag value instead.
     */
    public static final String TAG = "BringgSDKClient";

    /**
     * Thread pools shared by the whole SDK; the client uses mainThread for LiveData and listener
     * work, disk for database writes and wipes, network for shift and push requests, and
     * computation for the JavaScript-based task evaluators.
     */
    @NonNull
    public final SDKExecutors executors;
    /**
     * One instance is kept for the client's lifetime and updated in place by onSpeedChanged, so
     * components that captured it through getUserSpeed keep seeing current values.
     */
    @NonNull
    public final UserSpeed userSpeed = new UserSpeed();
    @NonNull
    public final SdkInventoryMemoryStorage inventoryMemoryStorage;
    @NonNull
    public final TaskMemoryUpdater taskMemoryUpdater;
    @NonNull
    public final TasksBreaksMemoryStorage tasksBreaksMemoryStorage;
    /**
     * Starts false; onForegroundServiceStarted posts true, while loginUser posts the locally
     * stored shift state, and stopShiftDependentMonitors and clearUserSession post false. The
     * battery monitor and the bluetooth state reporter receive this same LiveData in the
     * constructor.
     */
    @NonNull
    public final MutableLiveData<Boolean> shiftActiveLiveData = new MutableLiveData<>(false);
    /**
     * Starts false; initDatabase sets true when a stored session is restored, loginUser posts
     * true, and clearUserSession posts false at the end of logout. The request queue executor
     * receives it in the constructor.
     */
    @NonNull
    public final MutableLiveData<Boolean> loggedInLiveData = new MutableLiveData<>(false);
    /**
     * Holds the current Shift while shift logic runs and null otherwise; it is posted from
     * onForegroundServiceStarted and cleared by both teardown paths.
     */
    @NonNull
    public final MutableLiveData<Shift> shiftLiveData = new MutableLiveData<>(null);
    /**
     * Created eagerly; it is connected only by startBeaconForHome and disconnected through
     * stopBeaconService.
     */
    @NonNull
    public final BeaconDetectionSupervisor beaconDetectionSupervisor = new BeaconDetectionSupervisor();
    @NonNull
    public final Context context;
    @NonNull
    public final TaskProvider taskProvider;
    @NonNull
    public final KeyValueStorage keyValueStorage;
    @NonNull
    public final ConfigurationProvider configurationProvider;
    @NonNull
    public final InventoryItemActionsProvider inventoryItemActionsProvider;
    /**
     * Single API manager handed to most components below, often twice in one constructor call
     * because it implements several of the interfaces they ask for.
     */
    @NonNull
    public final ApiManager api;
    @NonNull
    public final EndPointConfigProvider endPointConfigProvider;
    @NonNull
    public final AdminMessageStorage adminMessageStorage;
    @NonNull
    public final EnvironmentStore environmentStore;
    @NonNull
    public final ShiftStatusUpdater shiftStatusUpdater;
    /**
     * This is the same object as the long-process request executor built in the constructor,
     * exposed under its base type; login and logout push credentials into it.
     */
    @NonNull
    public final BringgHttpRequestExecutor httpRequestExecutor;
    @NonNull
    public final NetworkConnectionManager networkConnectionManager;
    @NonNull
    public final SharedPreferencesWrapper sharedPreferencesWrapper;
    @NonNull
    public final DeviceIdGenerator deviceIdGenerator;
    @NonNull
    public final DeliveryBlocksProvider deliveryBlocksProvider;
    @NonNull
    public final ReportLocationProvider reportLocationProvider;
    @NonNull
    public final BatteryMonitor batteryMonitor;
    @NonNull
    public final LocationMonitorBroadcaster locationMonitorBroadcaster;
    @NonNull
    public final DeviceConfigurationSupervisor deviceConfigurationSupervisor;
    @NonNull
    public final PowerConnectionBroadcaster powerConnectionBroadcaster;
    @NonNull
    public final EnvironmentManager environmentManager;
    @NonNull
    public final SdkDbStorage dbStorage;
    @NonNull
    public final LoginSupervisor loginSupervisor;
    @NonNull
    public final TaskHistoryInteractor taskHistoryInteractor;
    @NonNull
    public final RouteOptimizerProvider routeOptimizerProvider;
    @NonNull
    public final ResourcesRepository resourcesRepository;
    @NonNull
    public final TaskSilentReporterProvider taskSilentReporterProvider;
    @NonNull
    public final ConfigurationChangeRegistry configurationChangeRegistry;
    @NonNull
    public final CarBluetoothDetector carBluetoothDetector;
    @NonNull
    public final CommentAddressApiProvider commentAddressApiProvider;
    /**
     * Owns the shift foreground service; the result receiver it gets in the constructor is how
     * onShiftServiceStarted is triggered.
     */
    @NonNull
    public final ForegroundServiceManager foregroundServiceManager;
    @NonNull
    public final ForegroundServiceStateProvider foregroundServiceStateProvider;
    @NonNull
    public final ParkingDetector parkingDetector;
    @NonNull
    public final HomeEventReporter homeEventReporter;
    @NonNull
    public final AnalyticsController analyticsController;
    @NonNull
    public final RealtimeTaskEventListener realtimeTaskEventListener;
    @NonNull
    public final RealtimeWaypointEventListener realtimeWaypointEventListener;
    /**
     * Tracks long-process requests; its polling depends on the API manager, so initPollingRequest
     * is called once api exists, and it is reset when a shift ends with the feature enabled.
     */
    @NonNull
    public final AlraVioRequestMonitor alraVioRequestMonitor;
    @NonNull
    public final ParkingReporter parkingReporter;
    @NonNull
    public final ParkingDrivingStateNotifier parkingDrivingStateNotifier;
    /**
     * Handed out only through getAlraVioActionsHolder, which throws when the configuration
     * disables the feature.
     */
    @NonNull
    public final AlraVioActionsHolder alraVioActionsHolder;
    @NonNull
    public final VehicleRepository vehicleRepository;
    @NonNull
    public final NoteActionsExecutor noteActionsExecutor;
    @NonNull
    public final ImageStorage imageStorage;
    @NonNull
    public final ShiftPreconditionsChecker shiftPreconditionsChecker;
    @NonNull
    public final AsyncDBAccessor asyncDbAccessor;
    @NonNull
    public final PhoneNumberTool phoneNumberTool;
    @NonNull
    public final RunDataProvider runDataProvider;
    @NonNull
    public final CustomerPhoneProvider customerPhoneProvider;
    @NonNull
    public final ActionSubmitter actionSubmitter;
    /**
     * Runs on its own HandlerThread; the same object is returned from getPollingService, which
     * realtime disconnects start and most teardown paths stop.
     */
    @NonNull
    public final PollingHandler pollingHandler;
    @NonNull
    public final HomeStateEventCallback homeStateEventCallback;
    @NonNull
    public final CustomerActions customerActions;
    @NonNull
    public final EventsCounterManager eventsCounterManager;
    @NonNull
    public final EmergencyClient emergencyClient;
    /**
     * Receives HTTP errors for the executor and the API manager; it can refresh location through
     * updateLocationWithPermissionCheck and receives the task fetcher later through
     * setTaskFetcher.
     */
    @NonNull
    public final BringgHttpErrorCallBack httpErrorCallback;
    @NonNull
    public final LocationBlocker locationBlocker;
    @NonNull
    public final ChatProvider chatProvider;
    @NonNull
    public final GeofenceEventHandler geofenceEventHandler;
    @NonNull
    public final SmartAlertManager smartAlertManager;
    @NonNull
    public final HomeBaseGeofenceManager homeBaseGeofenceManager;
    @NonNull
    public final TaskGeofenceGenerator taskGeofenceGenerator;
    @NonNull
    public final LocationManager locationManager;
    @NonNull
    public final WaypointLocationTracker waypointLocationTracker;
    /**
     * Holds the optional app callback set by setNetworkConnectionCallback and is driven by the
     * network connection manager.
     */
    @NonNull
    public final SdkNetworkConnectionCallback networkConnectionCallback;
    @NonNull
    public final BringgGeofenceProvider geofenceProvider;
    @NonNull
    public final SimpleLocationReporter simpleLocationReporter;
    @NonNull
    public final HomeStateHelper homeStateHelper;
    @NonNull
    public final TrafficDetector trafficDetector;
    @NonNull
    public final ActivityController activityController;
    @NonNull
    public final ShiftEventReporter shiftEventReporter;
    @NonNull
    public final ScanActions scanActions;
    @NonNull
    public final BringgRealTimeConnection realTimeConnection;
    @NonNull
    public final ETAHomeSender etaHomeSender;
    @NonNull
    public final TaskActionsExecutor taskActionsExecutor;
    @NonNull
    public final WaypointActionsExecutor waypointActionsExecutor;
    @NonNull
    public final WaypointGeofenceEvents waypointGeofenceEvents;
    @NonNull
    public final SdkTaskFetcher taskFetcher;
    @NonNull
    public final TaskAutomator taskAutomator;
    @NonNull
    public final ApiHealthChecker apiHealthChecker;
    /**
     * Connectivity stream observed by networkStateObserver while shift logic runs; the connection
     * manager, request queue and API health checker also read it.
     */
    @NonNull
    public final NetworkConnectivityLiveData networkConnectivityLiveData;
    @NonNull
    public final InventoryActionsExecutor inventoryActionsExecutor;
    @NonNull
    public final TaskActionsProvider taskActionsProvider;
    @NonNull
    public final GeocodeProvider geocodeProvider;
    @NonNull
    public final LocationEventAnalyticsReporter locationEventAnalyticsReporter;
    @NonNull
    public final LogsReportSupervisor logsReportSupervisor;
    @NonNull
    public final evlaria.connection.NetworkStateProvider networkStateProvider;
    @NonNull
    public final BreakActionsExecutor breakActionsExecutor;
    @NonNull
    public final DepositsProvider userDepositsProvider;
    @NonNull
    public final RequestQueueExecutor requestQueueExecutor;
    @NonNull
    public final LoginStateListener loginStateListener;
    @NonNull
    public final FloatingInventoryData floatingInventoryData;
    @NonNull
    public final DatabasePasswordProvider databasePasswordProvider;
    @NonNull
    public final ShiftPollingExecutor shiftPollingExecutor;
    @NonNull
    public final FloatingInventoryActions floatingInventoryActions;
    @NonNull
    public final InventoryUpdateExecutor inventoryUpdateExecutor;
    @NonNull
    public final ClusterActions clusterActions;
    @NonNull
    public final RunActions runActions;
    @NonNull
    public final TaskScansExecutor taskScansExecutor;
    @NonNull
    public final InventoryScansExecutor inventoryScansExecutor;
    /**
     * One-shot listener: onForegroundServiceStarted fires it when the shift is on and then clears
     * it through setOnShiftStartedListener(null).
     */
    @Nullable
    public OnShiftStartedListener onShiftStartedListener;
    /**
     * Told when an end-shift request is still pending or has been approved, from
     * handleResponseFromAsyncRequest and onShiftEndedFromRemote.
     */
    @Nullable
    public OnShiftEndListener onShiftEndListener;
    /**
     * When set, throttled async responses go only to this listener and skip the end-shift waiting
     * notification.
     */
    @Nullable
    public ThrottlingErrorListener throttlingErrorListener;
    /**
     * Optional hook told the id of each task that starts while on shift.
     */
    @Nullable
    public HandsFreeInteraction handsFreeInteraction;
    /**
     * True between a completed onShiftServiceStarted and the next stopShiftDependentMonitors; it
     * keeps the shift start logic from running twice and lets the stop run even when the shift is
     * already off.
     */
    public boolean shiftLogicStarted;
    /**
     * Called on the main thread by endShiftFromRealtime after the local shift teardown.
     */
    @Nullable
    public OnShiftEndedEventListener onShiftEndedEventListener;
    /**
     * Set by loginUser and cleared first thing in clearUserSession. It switches getConfiguration
     * between remote and locally stored configuration and gates config refresh, shift sync, push
     * registration and location uploads; the task fetcher reads it through a supplier lambda.
     */
    public boolean authenticated;
    /**
     * Registered in onForegroundServiceStarted and removed in stopShiftDependentMonitors, both on
     * the main thread. It syncs shift state after connectivity returns, and only while logged in
     * and on shift.
     */
    @NonNull
    public final Observer<Boolean> networkStateObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(final Boolean connected) {
            // The Boolean can be null from LiveData, so null is checked before unboxing; a false
            // value does nothing here because going offline is handled elsewhere.
            if (authenticated && connected != null && connected && isOnShift()) {
                onNetworkConnectionResumed();
            }
        }
    };
    /**
     * Set only by onHttpError401. clearUserSession reads it to keep logs in the database wipe and
     * to report onAuthenticationError instead of onLoggedOut, then resets it on the main thread;
     * loginUser also resets it.
     */
    public boolean authenticationFailed;

    /**
     * Production entry point; it supplies a fresh SDKExecutors and otherwise forwards every
     * argument unchanged.
     */
    public BringgSDKClient(@NonNull Context context,
                           @NonNull AppConfiguration appConfiguration,
                           @NonNull TaskProvider taskProvider,
                           @NonNull TaskMemoryStorage taskMemoryStorage,
                           @NonNull RealTimeEventCallback realTimeEventCallback,
                           @NonNull PermissionVerifier permissionVerifier,
                           @NonNull NotificationProvider notificationProvider,
                           @NonNull LoginStateListener loginStateListener) {
        this(context,
                appConfiguration,
                taskProvider,
                taskMemoryStorage,
                realTimeEventCallback,
                permissionVerifier,
                notificationProvider,
                new SDKExecutors(),
                loginStateListener);
    }

    /**
     * Full constructor with injectable executors. The order of statements matters because later
     * components take earlier ones as arguments and several cycles are closed afterwards with
     * setters.
     */
    @VisibleForTesting
    public BringgSDKClient(@NonNull Context context,
                           @NonNull AppConfiguration appConfiguration,
                           @NonNull TaskProvider taskProvider,
                           @NonNull TaskMemoryStorage taskMemoryStorage,
                           @NonNull RealTimeEventCallback realTimeEventCallback,
                           @NonNull PermissionVerifier permissionVerifier,
                           @NonNull NotificationProvider notificationProvider,
                           @NonNull SDKExecutors executors,
                           @NonNull LoginStateListener loginStateListener) {
        // Any failure during wiring, including runtime errors from native library loading, is
        // rethrown as SdkInitException, so callers handle one exception type.
        try {
            // Loads the SQLCipher native libraries before any encrypted database is opened by the
            // storage created below or by initDatabase at the end of this constructor.
            SQLiteDatabase.loadLibs(context);

            this.context = context;
            this.loginStateListener = loginStateListener;
            this.executors = executors;
            this.taskProvider = taskProvider;
            TimeUtil.init(context);

            // These monitors are process-wide singletons that report back to this client as
            // listener; the DistanceMonitor instance is kept in a local because several action
            // executors below take it as an argument.
            SpeedMonitor.create(this, this);
            DistanceMonitor.create(this, this);
            DistanceMonitor distanceMonitor = DistanceMonitor.getInstance();
            AccuracyMonitor.create(this);
            Gson gson = GsonUtil.getGson();
            // The key-value store comes first because the database password provider, the
            // environment store, device id generation and most later components read from it.
            BringgKeyValueStorage bringgKeyValueStorage = new BringgKeyValueStorage(context, executors.mainThread());
            keyValueStorage = bringgKeyValueStorage;
            databasePasswordProvider = new DatabasePasswordProvider(context, bringgKeyValueStorage);
            // Region, selected server and endpoint file are read from this store, so the startup
            // log line below shows what was persisted by the previous session.
            environmentStore = new EnvironmentStore(bringgKeyValueStorage);

            BringgLog.info(TAG, "sdk started, current region=" + environmentStore.getRegion() +
                    ", selectedServer=" + environmentStore.getSelectedServer() +
                    ", urls=" + environmentStore.getEndPointConfigFile());
            sharedPreferencesWrapper = bringgKeyValueStorage.getSharedPreferencesManager();
            ShiftForegroundServiceStateProvider shiftForegroundServiceStateProvider =
                    new ShiftForegroundServiceStateProvider(context);
            foregroundServiceStateProvider = shiftForegroundServiceStateProvider;
            // new Handler() with no argument binds to the current thread's Looper and fails on a
            // thread without one, so this constructor must run on a thread with a Looper such as
            // the main thread.
            foregroundServiceManager = new ForegroundServiceManager(context,
                    new NotificationProviderWrapper(notificationProvider),
                    shiftForegroundServiceStateProvider,
                    new ResultReceiver(new Handler()) {
                        @Override
                        public void onReceiveResult(int resultCode, Bundle resultData) {
                            super.onReceiveResult(resultCode, resultData);
                            // Any result from the shift service, whatever its result code, starts
                            // the shift logic; onShiftServiceStarted itself re-checks the shift
                            // state and repeats a server sync when the shift is not on.
                            onShiftServiceStarted();
                        }
                    });

            // The stored user id is only logged here; initDatabase reads it again at the end and
            // treats 0 as no stored user.
            BringgLog.info(TAG, "creating SDK instance, userId=" + bringgKeyValueStorage.getLong("userId"));
            // The database object is created here but opened only by initDatabase or loginUser,
            // once the user id and password are known.
            dbStorage = new SdkDbStorage(context, bringgKeyValueStorage);
            tasksBreaksMemoryStorage = new TasksBreaksMemoryStorage();
            tasksBreaksMemoryStorage.init(this);
            // Log output is persisted into the database's log storage from this point on, which is
            // why clearUserSession can choose to wipe storage with or without logs.
            BringgLog.register(new PersistentLogger(dbStorage.getLogStorage()));
            SdkTaskSerializer taskSerializer = new SdkTaskSerializer(this.taskProvider, dbStorage);

            // Dedicated thread whose Looper is given to the task storage handler, so task storage
            // work runs there in order and off the main thread.
            HandlerThread taskStorageHandlerThread = new HandlerThread("DispatchlySDK - TaskStorageHandlerThread");
            taskStorageHandlerThread.start();

            adminMessageStorage = new AdminMessageStorage(dbStorage, executors);
            asyncDbAccessor = new TaskStorageHandler(dbStorage, taskSerializer, this,
                    taskStorageHandlerThread.getLooper());

            alraVioRequestMonitor = new AlraVioRequestMonitor(context, notificationProvider, this);
            deviceIdGenerator = new DeviceIdGenerator(bringgKeyValueStorage);
            // The error callback gets a method reference rather than the location manager, which
            // does not exist yet at this point in construction.
            httpErrorCallback = new BringgHttpErrorCallBack(this, this::updateLocationWithPermissionCheck, executors);
            networkStateProvider = new evlaria.connection.NetworkStateProvider(context);
            networkConnectionCallback = new SdkNetworkConnectionCallback();
            networkConnectivityLiveData = new NetworkConnectivityLiveData(context, new BringgConnectivityChecker());
            networkConnectionManager = new NetworkConnectionManager(networkConnectivityLiveData,
                    networkConnectionCallback,
                    bringgKeyValueStorage,
                    executors);
            // Reports traffic through updateEventsPayload, which forwards the sent-event count to
            // eventsCounterManager, and also informs the connection manager.
            BringgNetworkTrafficCallback networkTrafficCallback =
                    new BringgNetworkTrafficCallback(this::updateEventsPayload, networkConnectionManager);
            endPointConfigProvider = new EndPointConfigProvider(this, environmentStore);

            // Created before the HTTP executor because the executor needs the queue; the queue
            // gets the executor back through setRequestExecutor below, closing the cycle.
            requestQueueExecutor = new RequestQueueExecutor(context, loggedInLiveData, networkConnectivityLiveData, this, executors);
            // The executor gets both the generated SDK device id and the platform ANDROID_ID,
            // together with the retry policy, traffic callback and long-process monitor.
            BringgAlraVioHttpRequestExecutor alraVioHttpRequestExecutor = new BringgAlraVioHttpRequestExecutor(context,
                    endPointConfigProvider,
                    this,
                    httpErrorCallback,
                    new BringgRetryPolicy(),
                    networkTrafficCallback,
                    alraVioRequestMonitor,
                    deviceIdGenerator.getDeviceId(),
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                    requestQueueExecutor);
            httpRequestExecutor = alraVioHttpRequestExecutor;
            // Completes the cycle with the request queue; queued requests cannot be sent before
            // this call.
            requestQueueExecutor.setRequestExecutor(alraVioHttpRequestExecutor);
            environmentManager = new EnvironmentManager(environmentStore, endPointConfigProvider);
            // The client is passed three times here because it implements three of the interfaces
            // the API manager asks for.
            api = new ApiManager(context, gson,
                    executors,
                    alraVioHttpRequestExecutor, this,
                    this, this, httpErrorCallback,
                    deviceIdGenerator);

            // Endpoint refresh is requested only after every region listener is registered,
            // further down in this constructor.
            EndpointsFetcher endpointsFetcher = new EndpointsFetcher(new EndpointsApiProvider(), environmentStore, executors);
            resourcesRepository = new ResourcesRepository(context, executors, bringgKeyValueStorage, api);
            // The configuration consumer and the client itself are both registered with the
            // registry, so both receive onNewConfigurationSuccess when configuration changes.
            BringgConfigurationConsumer bringgConfigurationConsumer = new BringgConfigurationConsumer(this, resourcesRepository);
            configurationChangeRegistry = new ConfigurationChangeRegistry(this, executors);
            configurationChangeRegistry.register(bringgConfigurationConsumer);
            configurationChangeRegistry.register(this);
            // Combines the app-supplied defaults, locally stored configuration and a remote
            // fetcher; getConfiguration chooses between its local and current values based on the
            // authenticated flag.
            configurationProvider = new ConfigurationProvider(
                    appConfiguration,
                    bringgKeyValueStorage,
                    new ConfigurationFetcher(api, executors),
                    configurationChangeRegistry,
                    new ConfigChangeNotifier());

            userDepositsProvider = new UserDepositsProvider(dbStorage, api, executors);
            eventsCounterManager = new EventsCounterManager(this, this, bringgKeyValueStorage,
                    api, Utils.getApplicationUID(context));
            runDataProvider = new RunDataProvider(this, dbStorage, api, executors);
            // Must follow the creation of api, since the monitor's polling request goes through
            // it.
            alraVioRequestMonitor.initPollingRequest(api);

            deliveryBlocksProvider = new DeliveryBlocksProvider(api);
            parkingReporter = new ParkingReporter(api);
            // Post-login work needs the configuration provider and resources repository, so it is
            // created after both and passed into the user account.
            PostLoginOperations postLoginOperations = new PostLoginOperations(configurationProvider, this,
                    resourcesRepository);
            UserAccount userAccount = new UserAccount(this, bringgKeyValueStorage,
                    endpointsFetcher, endPointConfigProvider, api,
                    this, environmentStore, postLoginOperations, environmentManager, executors);

            // One phone number util instance is shared by the device country helper and later by
            // the phone number tool.
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.createInstance(context);
            DeviceCountryUtil deviceCountryUtil = new DeviceCountryUtil(context, phoneNumberUtil);
            loginSupervisor = new LoginSupervisor(userAccount, deviceCountryUtil, this);
            vehicleRepository = new VehicleRepositoryImpl(api, loginSupervisor);

            // The shift updater receives the foreground service manager so it can start and stop
            // the shift service whose result triggers onShiftServiceStarted.
            shiftStatusUpdater = new ShiftStatusUpdater(api, dbStorage, bringgKeyValueStorage, this,
                    deviceIdGenerator.getDeviceId(), foregroundServiceManager, this, executors);
            // Its reporter info is set later through setReporterInfo, because the simple location
            // reporter it needs is built from this provider.
            reportLocationProvider = new ReportLocationProvider(api, this, this, this, this);
            UserStatusUpdater userStatusUpdater = new UserStatusUpdater(api);

            locationMonitorBroadcaster = new LocationMonitorBroadcaster(userStatusUpdater);
            // The listener comes from createPowerConnectionListener and is registered with the
            // system only while shift logic runs.
            powerConnectionBroadcaster = new PowerConnectionBroadcaster(createPowerConnectionListener());

            geocodeProvider = new BringgGeocodeProvider(api, executors);

            analyticsController = new AnalyticsController(context, this, api);
            HomeWifiDetector homeWifiDetector = HomeWifiDetectorFactory.INSTANCE.createHomeWifiDetector(context,
                    bringgKeyValueStorage,
                    dbStorage);

            carBluetoothDetector = new CarBluetoothDetector(bringgKeyValueStorage, this, executors);
            parkingDetector = new ParkingDetector(this, this, this);
            parkingDrivingStateNotifier = new ParkingDrivingStateNotifier(carBluetoothDetector, this);

            ActivityEventReporter activityEventReporter = new ActivityEventReporter(api, executors);
            taskHistoryInteractor = new TaskHistoryInteractor(api, this);
            routeOptimizerProvider = new RouteOptimizerProviderImpl(api, this);
            deviceConfigurationSupervisor = new DeviceConfigurationSupervisor(context, api, this, configurationChangeRegistry);
            commentAddressApiProvider = new CommentAddressApiProvider(api);
            homeEventReporter = new HomeEventReporter(this, this, this, carBluetoothDetector, this, networkStateProvider);
            homeStateEventCallback = new HomeStateEventCallback(this, this);

            alraVioActionsHolder = new AlraVioActionsHolder();

            shiftPreconditionsChecker = new ShiftAssignmentsPreconditionsChecker(this);

            HandlerThread pollingHandlerThread = new HandlerThread("DispatchlySDK - Polling service thread");
            pollingHandlerThread.start();
            pollingHandler = new PollingHandler(this, this, this, pollingHandlerThread.getLooper());

            customerActions = new CustomerActionsExecutor(api, executors);
            emergencyClient = new EmergencyClient(context, api, this, this, executors);

            // The geofence listener built by createGeofenceListener routes enter, exit and alert
            // transitions back into waypoint geofence events and the parking reporter.
            geofenceEventHandler = new GeofenceEventHandler(this, taskProvider, this, createGeofenceListener());
            // Each this argument is the client under a different provider interface; the reporter,
            // region monitor and state listener are attached after construction below because they
            // are built later.
            homeBaseGeofenceManager = new HomeBaseGeofenceManager(
                    keyValueStorage,
                    api,
                    this,
                    this,
                    this,
                    this,
                    homeWifiDetector,
                    this,
                    this,
                    this,
                    executors);
            // Location reports are filtered through this blocker, which consults the home base
            // manager.
            locationBlocker = new LocationBlocker(this.homeBaseGeofenceManager);

            LocationReportFrequencyChooser locationReportFrequencyChooser = new LocationReportFrequencyChooser(this, this, this.homeBaseGeofenceManager);
            simpleLocationReporter = new SimpleLocationReporter(locationBlocker,
                    reportLocationProvider, locationReportFrequencyChooser, this, this, this, taskProvider);
            // Closes the cycle between the location report provider and the simple reporter
            // created from it.
            reportLocationProvider.setReporterInfo(this.simpleLocationReporter);

            // The smart alert manager takes the home base manager and geofence handler built
            // above; it is attached back to the home manager as region monitor further down.
            smartAlertManager = new SmartAlertManager(this, this,
                    api, taskProvider, this, homeBaseGeofenceManager, geofenceEventHandler,
                    new GeofenceRuleVerifierImpl(keyValueStorage), null,
                    this, carBluetoothDetector, networkStateProvider, this,
                    executors);

            // At this point authenticated is still false, so getConfiguration reads the locally
            // stored configuration and the traffic detection settings come from the previous
            // session.
            trafficDetector = new TrafficDetector(new TrafficStatusCallback(api),
                    getConfiguration().getTrafficDetectionConfig());
            activityController = new ActivityController(context, this, keyValueStorage,
                    loginSupervisor, smartAlertManager, trafficDetector, activityEventReporter, this);

            BringgLocationFrequencyCallback locationFrequencyCallback
                    = new BringgLocationFrequencyCallback(this.simpleLocationReporter,
                    taskProvider, this, this, runDataProvider);

            // The location manager gets the frequency callback, permission verifier and user
            // status updater; listeners are attached only when a shift starts, in
            // registerLocationListeners.
            locationManager = new LocationManager(context,
                    keyValueStorage,
                    locationFrequencyCallback,
                    permissionVerifier,
                    this,
                    userStatusUpdater);

            waypointLocationTracker = new WaypointLocationTracker(smartAlertManager, executors);
            geofenceProvider = new BringgGeofenceProvider(context,
                    this,
                    smartAlertManager,
                    waypointLocationTracker,
                    this);
            taskGeofenceGenerator = new TaskGeofenceGenerator(this, geofenceProvider, taskProvider);

            homeStateHelper = new HomeStateHelper(homeBaseGeofenceManager,
                    this,
                    smartAlertManager, this, this);

            // The geofence and activity intent services are created by the platform, not by this
            // client, and reach it only through these static hooks.
            GeofenceTransitionsIntentService.setGeofenceReceiver(this);

            ActivityRecognitionIntentService.setActivityRecognitionListener(createActivityRecognitionListener());

            this.shiftEventReporter = new ShiftEventReporter(carBluetoothDetector, this, networkStateProvider,
                    homeBaseGeofenceManager, this, this);
            // These setters close cycles: the home event reporter, smart alert manager and state
            // callback need or follow the home base manager, so they cannot be constructor
            // arguments.
            this.homeBaseGeofenceManager.setHomeEventReporter(homeEventReporter);
            this.homeBaseGeofenceManager.setRegionMonitor(smartAlertManager);
            this.homeBaseGeofenceManager.setHomeStateChangedListener(homeStateEventCallback);

            this.taskSilentReporterProvider = new TaskSilentReporterProvider(api, this, taskGeofenceGenerator,
                    geofenceProvider);
            this.taskActionsProvider = new TaskActionsProvider(this, this);
            this.inventoryMemoryStorage = new SdkInventoryMemoryStorage(taskProvider);

            RunsUpdatesHandler runsUpdatesHandler = new RunsUpdatesHandler(this.runDataProvider, locationManager);

            BringgDiagnoseLogger diagnoseLogger = new BringgDiagnoseLogger(keyValueStorage);
            ETAToHomeManager etaToHomeManager = new ETAToHomeManager(this, taskProvider, this, homeBaseGeofenceManager, this,
                    api, executors);
            etaHomeSender = etaToHomeManager;

            this.inventoryUpdateExecutor = new InventoryUpdateExecutor(
                    inventoryMemoryStorage,
                    taskProvider,
                    api,
                    api,
                    dbStorage,
                    executors
            );
            this.taskMemoryUpdater = new TaskMemoryUpdater(this, taskProvider, tasksBreaksMemoryStorage,
                    taskActionsProvider, loginSupervisor, taskMemoryStorage, dbStorage, dbStorage,
                    runDataProvider, inventoryUpdateExecutor, executors);

            BreakRemoteEventHandler breakRemoteEventHandler = new BreakRemoteEventHandler(taskMemoryUpdater,
                    tasksBreaksMemoryStorage, dbStorage, executors);

            // The lambda reads authenticated on each call rather than capturing its current value,
            // so the fetcher sees login and logout as they happen.
            this.taskFetcher = new SdkTaskFetcher(this,
                    taskProvider,
                    tasksBreaksMemoryStorage,
                    this,
                    requestQueueExecutor,
                    pollingHandler,
                    api,
                    api,
                    runDataProvider,
                    dbStorage,
                    dbStorage,
                    taskMemoryUpdater,
                    () -> authenticated,
                    executors);

            // The error callback was created long before the fetcher existed and receives it now.
            httpErrorCallback.setTaskFetcher(this.taskFetcher);
            this.taskActionsExecutor = new TaskActionsExecutor(this, this, taskProvider, this,
                    taskActionsProvider, taskMemoryUpdater, taskMemoryStorage, api,
                    taskFetcher, asyncDbAccessor, this,
                    taskGeofenceGenerator, this, distanceMonitor, analyticsController.getTaskBroadcastAnalytics(), executors);

            WayPointOrderVerifier wayPointOrderVerifier = new WayPointOrderVerifier(this, geofenceProvider,
                    api);
            InventoryActionsConfigProvider inventoryActionsConfigProvider = new InventoryActionsConfigProvider(this, taskProvider, this);
            inventoryItemActionsProvider = inventoryActionsConfigProvider;
            this.waypointActionsExecutor = new WaypointActionsExecutor(this, this, this.taskProvider, taskMemoryUpdater,
                    inventoryActionsConfigProvider, api, asyncDbAccessor, this,
                    wayPointOrderVerifier, taskActionsProvider, etaToHomeManager,
                    executors, this, geofenceEventHandler,
                    new GeofenceTimelineEventReporter(analyticsController, this), distanceMonitor);

            this.imageStorage = new ImageStorage(this, asyncDbAccessor, "Dispatchly");

            this.noteActionsExecutor = new NoteActionsExecutor(context,
                    this,
                    this,
                    this.taskProvider,
                    taskMemoryUpdater,
                    api,
                    api,
                    asyncDbAccessor,
                    this,
                    imageStorage,
                    this.executors);

            actionSubmitter = new ActionSubmitter(loginSupervisor, this, shiftStatusUpdater, taskProvider,
                    taskMemoryUpdater, api, api, noteActionsExecutor, imageStorage,
                    executors);

            waypointGeofenceEvents = new WaypointGeofenceEvents(this, this, taskProvider);

            this.taskAutomator = new TaskAutomator(taskActionsExecutor, taskProvider, this, this);

            // One JavaScript evaluator is shared by the task property injector and the rule
            // evaluator; both singletons run their work on the computation executor and deliver
            // results on the main thread.
            DuktapeJsEvaluator duktapeJsEvaluator = new DuktapeJsEvaluator();
            TaskPropertiesInjector.INSTANCE.init(taskSerializer,
                    new TaskPropertiesJsExtractor(context, duktapeJsEvaluator),
                    executors.computation(),
                    executors.mainThread());
            TaskActionRuleEvaluator.INSTANCE.init(taskSerializer,
                    new TaskActionRuleFactory(context, duktapeJsEvaluator),
                    executors.computation(),
                    executors.mainThread());

            // The HTTP executor follows region changes; the realtime connection is added as a
            // second region listener once it exists.
            environmentManager.addRegionChangeListener(httpRequestExecutor);
            // The empty callback means nothing here waits for the refresh result.
            endpointsFetcher.refreshEndpoints(() -> { });

            this.realtimeTaskEventListener = new RealtimeTaskEventListener(this, this,
                    taskProvider, taskMemoryStorage, dbStorage, taskMemoryUpdater, this, this,
                    taskGeofenceGenerator, this, api,
                    new TaskEventHandlerListenerGenerator(this).generate(),
                    inventoryUpdateExecutor,
                    executors);

            this.realtimeWaypointEventListener = new RealtimeWaypointEventListener(this, this,
                    loginSupervisor, taskProvider, this, asyncDbAccessor, taskMemoryUpdater);

            RealTimeEventCallbackSdkImpl realtimeEventCallback = new RealTimeEventCallbackSdkImpl(
                    runsUpdatesHandler,
                    this.realtimeTaskEventListener,
                    this.realtimeWaypointEventListener,
                    adminMessageStorage,
                    configurationProvider,
                    breakRemoteEventHandler);
            RealTimeEventDispatcher eventDispatcher = new RealTimeEventDispatcher(realTimeEventCallback,
                    realtimeEventCallback,
                    this);

            RealTimeConnectionLogger realTimeConnectionLogger
                    = new RealTimeConnectionLogger(keyValueStorage, loginSupervisor, this);
            // The realtime connection's connection callback comes from
            // createRealTimeConnectionCallback, which switches polling on while realtime is down
            // and off when it connects.
            this.realTimeConnection = new BringgRealTimeConnection(context,
                    endPointConfigProvider,
                    this,
                    createRealTimeConnectionCallback(),
                    eventDispatcher,
                    networkTrafficCallback,
                    this.loginSupervisor,
                    this.shiftStatusUpdater,
                    this.environmentStore,
                    httpRequestExecutor,
                    realTimeConnectionLogger,
                    this.networkConnectionManager,
                    this,
                    foregroundServiceStateProvider,
                    this.alraVioRequestMonitor);

            // The lean-update flag is read from stored config here. onNewConfigurationSuccess
            // updates it later only while on shift, and onShiftServiceStarted when a shift starts.
            boolean isUseLeanTaskUpdatesEnabled = getConfiguration()
                    .getFeatureFlags().isUseLeanTaskUpdatesEnabled();
            BringgLog.info(TAG, "using lean task update configuration=" + isUseLeanTaskUpdatesEnabled);
            realTimeConnection.setUseLeanTaskUpdates(isUseLeanTaskUpdatesEnabled);

            environmentManager.addRegionChangeListener(realTimeConnection);

            // The battery monitor reads shift activity from the same LiveData the client posts to,
            // and also feeds the location frequency callback and realtime connection.
            this.batteryMonitor = new BatteryMonitor(context, shiftActiveLiveData, locationFrequencyCallback,
                    realTimeConnection);
            BringgApiDiagnoseRunner bringgApiDiagnoseRunner = new BringgApiDiagnoseRunner(httpRequestExecutor,
                    this.realTimeConnection,
                    this,
                    gson);
            apiHealthChecker = new ApiHealthChecker(bringgApiDiagnoseRunner,
                    diagnoseLogger,
                    networkConnectivityLiveData,
                    executors);
            // The realtime event callback was created before the health checker existed, so it
            // receives it through this setter.
            realtimeEventCallback.setApiHealthChecker(apiHealthChecker);

            this.chatProvider = new ChatProvider(context, taskProvider, this, taskMemoryUpdater,
                    configurationProvider, realTimeConnection, loginSupervisor, httpRequestExecutor, executors);
            this.locationEventAnalyticsReporter = new LocationEventAnalyticsReporter(this,
                    homeBaseGeofenceManager,
                    this,
                    geofenceProvider,
                    api,
                    executors);
            this.logsReportSupervisor = new LogsReportSupervisor(context, loginSupervisor,
                    this, api, bringgKeyValueStorage, executors, this);

            breakActionsExecutor = new BreakActionsExecutor(tasksBreaksMemoryStorage, api, dbStorage, taskMemoryUpdater,
                    this, locationManager, executors);
            phoneNumberTool = new PhoneNumberTool(phoneNumberUtil, deviceCountryUtil);
            // The lambda reads the preference on each call and negates it; with the preference
            // unset, getBoolean returns the default true and the supplier yields false.
            customerPhoneProvider = new CustomerPhoneProvider(api,
                    this,
                    phoneNumberTool,
                    () -> !keyValueStorage.getBoolean("pref_key_dialer_allow_commas", true),
                    executors);
            this.floatingInventoryData = new FloatingInventoryData(this, api,
                    dbStorage, executors);
            floatingInventoryActions = new FloatingInventoryActionExecutor(this, api, floatingInventoryData,
                    taskFetcher, executors);

            inventoryActionsExecutor = new InventoryActionsExecutor(this,
                    this.inventoryMemoryStorage,
                    this,
                    this.taskProvider,
                    taskActionsExecutor,
                    asyncDbAccessor,
                    api,
                    api,
                    api,
                    inventoryActionsConfigProvider,
                    floatingInventoryData,
                    executors);

            clusterActions = new ClusterActionsExecutor(this, this, this.taskProvider,
                    this.taskActionsExecutor, inventoryActionsExecutor,
                    asyncDbAccessor, api, api, etaToHomeManager,
                    taskMemoryUpdater, this, distanceMonitor,
                    executors);
            this.scanActions = new ScanActionsExecutor(this,
                    loginSupervisor,
                    this,
                    taskProvider,
                    inventoryMemoryStorage,
                    asyncDbAccessor,
                    api,
                    inventoryActionsConfigProvider,
                    taskActionsExecutor,
                    noteActionsExecutor,
                    inventoryActionsExecutor,
                    taskMemoryUpdater,
                    executors);

            this.taskScansExecutor = new TaskScansExecutor(loginSupervisor,
                    this,
                    taskProvider,
                    dbStorage,
                    api,
                    inventoryActionsExecutor,
                    taskMemoryUpdater,
                    executors);

            this.inventoryScansExecutor = new InventoryScansExecutor(loginSupervisor,
                    this,
                    taskProvider,
                    inventoryMemoryStorage,
                    dbStorage,
                    api,
                    inventoryActionsExecutor,
                    taskMemoryUpdater,
                    executors);

            runActions = new RunActionsExecutor(api, executors);

            new BluetoothStateReporter(
                    this.context,
                    this.shiftActiveLiveData,
                    this,
                    this.api,
                    executors
            );

            // Shift polling starts while realtime is disconnected and stops through
            // stopPollingServices.
            shiftPollingExecutor = new ShiftPollingExecutor(shiftStatusUpdater, this, this);
            this.inventoryUpdateExecutor.setScanIntegrator(inventoryActionsExecutor);
            // Remaining listeners are wired only now because the floating inventory data, realtime
            // task listener and inventory executor did not exist when the task memory updater was
            // built.
            this.taskMemoryUpdater.registerTaskListChangedListener(floatingInventoryData);
            taskMemoryUpdater.setOnNewTaskEventListener(this);
            taskMemoryUpdater.setOnTasksRemovedEventListener(this.realtimeTaskEventListener);
            // Registers the task memory updater with both the inventory actions executor and the
            // inventory update executor.
            setTaskInventoryChangedListener(taskMemoryUpdater);

            // Runs last because a failure path calls clearUserSession, which touches most fields
            // assigned above.
            initDatabase(context);
        } catch (Throwable e) {
            throw new SdkInitException(e);
        }
    }

    public final void initDatabase(@NonNull Context context) {
        // The stored user id decides whether there is a session to restore; 0 is treated as no
        // stored user.
        long userId = keyValueStorage.getLong("userId");
        if (userId == 0L) {
            // Each failure path clears the session, so a half-restored session never stays logged
            // in.
            clearUserSession();
            BringgLog.info(LogTag.DATA_BASE, "sdk started, no current user");
            return;
        }
        // A stored user without a database file cannot be restored, so the session is cleared
        // instead of creating an empty database.
        if (!getSdkDbStorage().isDbExist(context)) {
            clearUserSession();
            BringgLog.error(LogTag.DATA_BASE, "sdk started, db file doesn't exist");
            return;
        }
        try {
            // A missing password for an existing user id gets a new one created before the open
            // attempt.
            String password = databasePasswordProvider.getPassword(userId);
            if (TextUtils.isEmpty(password)) {
                password = databasePasswordProvider.createPassword(userId);
            }
            // Only a masked form of the password reaches the log.
            String hiddenPassword = Utils.getStringHiddenStringValue(password);
            BringgLog.info(LogTag.DATA_BASE, "initializing database for, userId = " + userId + ", passwordHash=" + hiddenPassword);
            // initDB reporting false, for example when the database cannot be opened with this
            // password, clears the session rather than continuing without storage.
            boolean initDb = getSdkDbStorage().initDB(this, userId, password);
            if (!initDb) {
                clearUserSession();
                return;
            }
            String region = environmentManager.getRegion();
            BringgLog.info(LogTag.DATA_BASE, "database successfully created, userId = " + userId + ", region=" + region);
            // setValue delivers synchronously and requires the main thread, which holds because
            // this runs at the end of the constructor.
            loggedInLiveData.setValue(true);
            // Credentials are restored for the region taken from the environment manager, which
            // can lead back into loginUser through onCredentialsUpdated.
            loginSupervisor.restoreUserCredentials(region);
        } catch (Throwable e) {
            BringgLog.nonFatal(TAG, "initialization error creating db", e);
            clearUserSession();
        }
    }

    /**
     * Called with fresh credentials, directly or through onCredentialsUpdated. It pushes
     * credentials to HTTP and realtime, opens storage for the user if needed, loads tasks,
     * restores local shift state, and then refreshes configuration and shift state from the
     * server.
     */
    public final void loginUser(@NonNull String region, @NonNull User user,
                                @NonNull String authenticationToken, @Nullable final String refreshToken) {
        // Tokens are masked before logging; the raw values go only to the HTTP executor and
        // realtime connection.
        String hiddenToken = Utils.getStringHiddenStringValue(authenticationToken);
        String hiddenRefreshToken = Utils.getStringHiddenStringValue(refreshToken);

        // A local environment forces the region to "local" whatever the caller passed.
        if (isLocal()) {
            region = "local";
        }

        // The region changes only when the new value is non-empty and differs; for example a
        // stored "us" and a login region "eu" switch to "eu", while an empty region keeps the
        // stored one.
        if (!TextUtils.isEmpty(region) && !getRegion().equals(region)) {
            setRegion(region);
        }

        BringgLog.info(LogTag.LOGIN, "user login, token=" + hiddenToken + ", credentials=" + hiddenRefreshToken +
                ", region=" + region + ", user=" + user);
        // Both network layers get credentials before authenticated is set, so later requests in
        // this method go out signed.
        this.httpRequestExecutor.onCredentialsUpdated(region, user, authenticationToken, refreshToken);
        getRealTimeConnection().onCredentialsUpdated(region, user, authenticationToken, refreshToken);

        // A fresh login clears any earlier 401 state, so the next logout reports onLoggedOut
        // unless another 401 arrives.
        authenticationFailed = false;
        this.authenticated = true;
        final long userId = user.getId();
        try {
            final SdkDbStorage storage = getSdkDbStorage();
            // A missing password means this user's database was never created on this device;
            // otherwise the database is expected to have been opened by initDatabase.
            String password = databasePasswordProvider.getPassword(userId);
            if (TextUtils.isEmpty(password)) {
                password = databasePasswordProvider.createPassword(userId);
                storage.initDB(this, userId, password);
                // The user row is written on the disk thread after initDB has been called on this
                // thread.
                executors.disk().execute(() -> storage.addUser(user));
            }
            taskMemoryUpdater.init();

            final String finalPassword = password;
            // One-shot observer: it removes itself on the first emission and then starts chat with
            // the database password. observeForever requires the main thread, so loginUser is
            // expected to run there.
            taskMemoryUpdater.getTasksLoadedLiveData().observeForever(new Observer<Collection<Task>>() {
                @Override
                public void onChanged(final Collection<Task> startedTasks) {
                    taskMemoryUpdater.getTasksLoadedLiveData().removeObserver(this);
                    chatProvider.init(finalPassword);
                }
            });
        } catch (final Throwable e) {
            BringgLog.nonFatal(TAG, "initialization error creating db after login", e);
        }
        // Shift state comes from the locally stored shift before any server response.
        boolean shiftState = shiftStatusUpdater.isOnShift();
        final boolean endShiftedLocallyFromBeforeLogout = isWaitingForEndShiftResponse();
        BringgLog.info(LogTag.LOGIN, "sdk started, shiftState=" + shiftState + ", waitingForEndShift=" + endShiftedLocallyFromBeforeLogout);

        // Connection monitoring starts when on shift or when an end-shift request is still
        // pending, so that request can finish; shift logic restarts only in the on-shift case.
        if (shiftState || endShiftedLocallyFromBeforeLogout) {
            BringgLog.info(LogTag.LOGIN, "sdk started, starting connection monitoring");
            if (shiftState) {
                BringgLog.info(LogTag.LOGIN, "sdk started, starting shift locally");
                shiftStatusUpdater.startShiftStateLogic();
            }
            networkConnectionManager.init();
        }

        BringgLog.info(LogTag.LOGIN, "sdk started, updating config and local shift state from server");
        // authenticated is true now, so the refresh actually runs; the shift handler gets no app
        // callback.
        refreshConfiguration();
        shiftStatusUpdater.getShiftStatusFromRemote(new ShiftStatusResultHandler(this, null));

        loggedInLiveData.postValue(true);

        // Posts the local shift state, which may later be corrected by the server response above.
        shiftActiveLiveData.postValue(shiftState);
        // Consumers are notified with the current configuration right away, without waiting for
        // the refresh to finish.
        configurationChangeRegistry.onNewConfigurationSuccess(getConfiguration());
        // The listener is called on the main thread with the configuration current at that time.
        executors.mainThread().execute(() -> {
            loginStateListener.onUserLoggedIn(getRegion(), user, getConfiguration());
        });

        BringgLog.info(LogTag.LOGIN, "sdk login done");
    }

    /**
     * Tears down a session in a fixed order: flags and polling first, then the local shift, then
     * network credentials, stored data, memory caches, and finally the LiveData and listener
     * updates on the main thread.
     */
    public final void clearUserSession() {
        BringgLog.info(LogTag.LOGIN, "sdk logout started");
        // Cleared first so getConfiguration falls back to local storage and authenticated-gated
        // methods stop acting during teardown.
        authenticated = false;
        stopPollingServices();
        // Uses getShift().isOn() instead of isOnShift, which would also need the login supervisor
        // to still report a login.
        if (getShift().isOn()) {
            BringgLog.info(LogTag.END_SHIFT, "terminating local shift due to user logout");
            onShiftEnded();
        }
        // Storage work and queued requests are stopped before credentials are dropped, so no
        // queued request goes out unsigned.
        getStorageHandler().stopAll();
        requestQueueExecutor.stopAndClear();
        this.httpRequestExecutor.onCredentialsCleared();
        getRealTimeConnection().onCredentialsCleared();
        chatProvider.logout();
        // Wipes the key-value store except the listed keys, which include environment, region,
        // selected server and device id, so the next login starts against the same server.
        keyValueStorage.clearWithExclusions("email_key",
                "param_pd_key", "pd_eiv_key", "environment", "environment_region", "selected_server",
                "device_id", "KEY_STORE");
        configurationProvider.clearConfiguration();
        getTaskFetcher().clear();
        taskMemoryUpdater.clear();
        // The user id is cleared after the caches, so the wipe of stored data below is the last
        // step that reads user state.
        loginSupervisor.clearUserId();

        // The flag is captured into a local so the disk task sees the value at scheduling time;
        // the main-thread block may reset the field first.
        final boolean keepLogs = authenticationFailed;
        // The database wipe runs on the disk thread; after a 401 the logs are kept so they can
        // still be sent.
        executors.disk().execute(() -> {
            if (keepLogs) {
                getSdkDbStorage().clearStorageWithoutLogs();
            } else {
                getSdkDbStorage().clearStorage();
            }
        });

        executors.mainThread().execute(() -> {
            shiftActiveLiveData.postValue(false);
            shiftLiveData.postValue(null);

            // authenticationFailed picks which callback fires, then resets to false here. The disk
            // task above uses the value captured before scheduling, so this reset does not affect it.
            if (authenticationFailed) {
                loginStateListener.onAuthenticationError();
                authenticationFailed = false;
            } else {
                loginStateListener.onLoggedOut();
            }
            // Logged-out state is posted last, after the listener call, so observers see the login
            // flip after the callback has run.
            loggedInLiveData.postValue(false);
            BringgLog.info(LogTag.LOGIN, "sdk logout done");
        });

        // The device id and environment are written back after the key-value wipe so they survive
        // into the next session.
        deviceIdGenerator.persistDeviceId();
        environmentStore.persist();
    }

    /**
     * Stops every poll the client can start: task polling, chat polling and shift polling.
     */
    public final void stopPollingServices() {
        getPollingService().stopAll();
        chatProvider.stopPolling();
        shiftPollingExecutor.stopPolling();
    }

    /**
     * Each call builds a new listener whose getters read the client's fields at call time, so it
     * keeps working across shifts without being rebuilt.
     */
    @NonNull
    @Contract(value = " -> new", pure = true)
    public final ActivityRecognitionListener createActivityRecognitionListener() {
        return new ActivityRecognitionListener() {
            @Override
            public ActivityChangedListener getActivityChangedListener() {
                return activityController;
            }

            @Override
            public KeyValueStorage getKeyValueStorage() {
                return keyValueStorage;
            }

            @Override
            public ActivityDetectionUtils getActivityDetectionUtils() {
                return activityController.getActivityDetectionUtils();
            }

            @Override
            public ConfigProvider getConfigurationProvider() {
                return BringgSDKClient.this;
            }
        };
    }

    /**
     * Uploads stored location history, and only when logged in with a live session and on shift.
     */
    public final void reportLocationHistory() {
        if (authenticated && isOnShift()) {
            reportLocationProvider.reportLocationHistory();
        }
    }

    /**
     * Undoes what onShiftServiceStarted set up. It runs when shift logic was started or the shift
     * is still on; otherwise it logs a warning with a stack trace and returns, so a repeated call
     * does nothing.
     */
    public final void stopShiftDependentMonitors() {
        if (!shiftLogicStarted && !isOnShift()) {
            BringgLog.warn(LogTag.END_SHIFT.name(), "ignoring end shift - called when sdk not locally on-shift " +
                    Utils.stackTraceToString(new Throwable()));
            return;
        }
        // Cleared before teardown so a second call once the shift is off returns at the guard
        // above.
        this.shiftLogicStarted = false;

        BringgLog.info(LogTag.END_SHIFT, "stopping all shift dependent monitors");
        // Pending configuration requests and per-shift run and task fetch state are dropped before
        // monitors stop.
        configurationProvider.clearOngoingRequests();
        runDataProvider.clear();
        getTaskFetcher().clear();
        stopDiagnostics();
        getHomeBaseManager().clearHomeState();
        simpleLocationReporter.resetLastHandleTime();
        stopBeaconService();
        locationMonitorBroadcaster.unregisterGpsStatusChanges(context);
        powerConnectionBroadcaster.unregisterPowerConnectionReceiver(context);

        // Mirrors the parking registrations made in onShiftServiceStarted, which resets and
        // re-registers them on the next shift.
        getParkingDrivingStateNotifier().unRegisterParkingListener(parkingDetector);
        getParkingDrivingStateNotifier().unRegisterParkingListener(locationEventAnalyticsReporter);
        parkingDetector.unRegisterParkingStateChangedListener(parkingReporter);
        parkingDetector.reset();
        deviceConfigurationSupervisor.stop();

        getActivityController().stopActivityUpdate();

        // Disconnecting location is what clears the listeners added by registerLocationListeners,
        // as the warning in registerLocationListener notes.
        locationManager.disconnect();
        geofenceProvider.removeAllGeofences();
        // Realtime goes down with the shift; its disconnect callback only starts polling when
        // still authenticated and on shift.
        getRealTimeConnection().disconnect();
        // The long-process holders are reset only when the feature is enabled.
        // getAlraVioActionsHolder throws when it is disabled, so they are never handed out in
        // that case.
        if (getConfiguration().isEnableAlraVioRequest()) {
            alraVioActionsHolder.clear();
            alraVioRequestMonitor.reset();
        }
        // The vehicle assignment and the supervisor's shift state are cleared with the shift.
        vehicleRepository.clearVehicleAssignment();
        loginSupervisor.onShiftEnded();

        // Mirrors the bluetooth listener registrations from onShiftServiceStarted.
        carBluetoothDetector.stopDetection(context);
        carBluetoothDetector.unregisterCarBTStateChangedListener(parkingDetector);
        carBluetoothDetector.unregisterCarBTStateChangedListener(smartAlertManager);
        carBluetoothDetector.unregisterCarBTStateChangedListener(getHomeBaseManager());
        carBluetoothDetector.unregisterCarBTStateChangedListener(parkingDrivingStateNotifier);
        // Removing an observer from LiveData must happen on the main thread, so the removal and
        // both posts are scheduled there.
        executors.mainThread().execute(() -> {
            networkConnectivityLiveData.removeObserver(networkStateObserver);
            shiftActiveLiveData.postValue(false);
            shiftLiveData.postValue(null);
        });
    }

    /**
     * Called on each shift start; the client's own listener forwards fixes to the simple location
     * reporter, and the roaming logger is added only when its feature flag is on.
     */
    public final void registerLocationListeners(@NonNull LocationManager locationManager) {
        locationManager.registerLocationListener(this::handleLocationUpdate);
        locationManager.registerLocationListener(waypointLocationTracker);
        locationManager.registerLocationListener(homeStateHelper);
        locationManager.registerLocationListener(smartAlertManager);
        locationManager.registerLocationListener(getTrafficDetector());
        locationManager.registerLocationListener(DistanceMonitor.getInstance());
        locationManager.registerLocationListener(AccuracyMonitor.getInstance());
        if (getConfiguration().getFeatureFlags().enableRoamingDebugLogs()) {
            locationManager.registerLocationListener(RoamingLogger.INSTANCE);
        }
    }

    /**
     * Several speed, distance, accuracy, task and configuration callbacks funnel into this; off
     * shift it does nothing, so those events cannot start location updates.
     */
    public final void updateLocationWithPermissionCheck() {
        if (!isOnShift()) {
            return;
        }
        locationManager.updateAndStartLocationWithPermissionCheck();
    }

    /**
     * A user together with a non-empty token logs in; anything else counts as cleared credentials
     * and tears down the session, but only if one is live, so repeated clears do nothing.
     */
    @Override
    public void onCredentialsUpdated(@NonNull String region, @Nullable User user, @Nullable String authenticationToken, @Nullable String refreshToken) {
        if (user != null && authenticationToken != null && StringExtensions.nonEmpty(authenticationToken)) {
            loginUser(region, user, authenticationToken, refreshToken);
        } else {
            if (authenticated) {
                clearUserSession();
            }
        }
    }

    /**
     * Forwards null user and empty tokens, which always take the clear branch of
     * onCredentialsUpdated.
     */
    @Override
    public void onCredentialsCleared() {
        onCredentialsUpdated(environmentManager.getRegion(), null, "", "");
    }

    /**
     * Order matters: the flag must be set before the session is cleared so logs are kept and
     * onAuthenticationError is reported, and the shift is ended locally first because the server
     * cannot be told after a 401.
     */
    @Override
    public void onHttpError401() {
        BringgLog.error(LogTag.LOGIN, "got 401, ending local shift");
        this.authenticationFailed = true;
        onShiftEnded();
        onCredentialsCleared();
    }

    /**
     * Three cases: not logged in clears local credentials only; logged in with the shift off logs
     * out through the API; on shift ends the shift first on the network executor.
     */
    @Override
    public void logout() {
        if (!isLoggedIn()) {
            onCredentialsCleared();
        } else if (getShift().isOff()) {
            loginSupervisor.logout(getApi());
        } else {
            // Runs off the calling thread because ending the shift issues a network request before
            // logout.
            executors.network().execute(() -> endShiftBeforeLogout());
        }
    }

    // Ends the shift first and logs out whatever the end shift outcome is.
    private void endShiftBeforeLogout() {
        // The wrapper runs the local shift end on success, then each of the three outcomes logs
        // out through the API.
        ShiftEndCallbackWrapper callback = new ShiftEndCallbackWrapper(new EndShiftCallback() {
            @Override
            public void onEndShiftSuccess() {
                logoutFromApi(BringgSDKClient.this);
            }

            @Override
            public void onEndShiftFailure(int errorType) {
                logoutFromApi(BringgSDKClient.this);
            }

            @Override
            public void onEndShiftRetryLater() {
                logoutFromApi(BringgSDKClient.this);
            }
        });
        // The last known location, possibly null, is sent with the end-shift request.
        shiftStatusUpdater.endShift(callback, getLastLocation());
    }

    /**
     * Static helper so the anonymous callbacks above can log out through an explicit client
     * reference.
     */
    public static void logoutFromApi(BringgSDKClient client) {
        client.loginSupervisor.logout(client.getApi());
    }

    /**
     * Throws BringgIllegalAccessException when the configuration disables the feature, so callers
     * must check isEnableAlraVioRequest first or handle the exception.
     */
    @NonNull
    public AlraVioActionsHolder getAlraVioActionsHolder() {
        if (getConfiguration().isEnableAlraVioRequest()) {
            return alraVioActionsHolder;
        } else {
            throw new BringgIllegalAccessException("isEnableAlraVioRequest is disable from configuration");
        }
    }

    @NonNull
    @VisibleForTesting
    public RealTimeConnectionEventCallback createRealTimeConnectionCallback() {
        // Realtime and polling are alternatives: connecting stops polling, and disconnecting while
        // logged in and on shift starts task and shift polling as a fallback.
        return new RealTimeConnectionEventCallback() {
            @Override
            public void onRealTimeConnected() {
                stopPollingServices();
                BringgLog.info(TAG, "onRealTimeConnected() called. networkState = " + networkStateProvider.getCurrentNetworkState());
            }

            @Override
            public void onRealTimeReconnected() {
                BringgLog.info(TAG, "onRealTimeReconnected() called. networkState = " + networkStateProvider.getCurrentNetworkState());
                // After a reconnect, open tasks are fetched once so events missed while
                // disconnected are picked up, and only when logged in and on shift.
                stopPollingServices();
                if (authenticated && isOnShift()) {
                    getTaskFetcher().getOpenTasksSplayed();
                }
            }

            @Override
            public void onRealTimeDisconnected() {
                BringgLog.info(TAG, "onRealTimeDisconnected() called. networkState = " + networkStateProvider.getCurrentNetworkState());
                if (authenticated && isOnShift()) {
                    // The stored push flag defaults to false when absent and is handed to the task
                    // poll request.
                    boolean updated = keyValueStorage.getBoolean("push_updated", false);
                    getPollingService().start(PollingRequestType.REQUEST_GET_OPEN_TASKS, updated);
                    shiftPollingExecutor.startPolling();
                }
            }

            @Override
            public void onRealTimeSubscribed() {
                BringgLog.debug(TAG, "onRealTimeSubscribed");
            }
        };
    }

    /**
     * Target of the traffic callback's method reference; the count is the number of events sent.
     */
    private void updateEventsPayload(int eventsSent) {
        eventsCounterManager.updateEventsPayload(eventsSent);
    }

    /**
     * The secured storage interface and the SDK storage are the same database object.
     */
    @NonNull
    @Override
    public SecuredStorage getStorage() {
        return getSdkDbStorage();
    }

    @NonNull
    public SdkDbStorage getSdkDbStorage() {
        return dbStorage;
    }

    public void startSyncNotifierServiceIfNeeded() {
        foregroundServiceManager.startSyncServiceIfNeeded();
    }

    public void setGoogleApiTaskErrorListener(@Nullable GoogleApiTaskErrorListener listener) {
        activityController.setGoogleApiTaskErrorListener(listener);
    }

    public void sendCommentOnAddress(long taskId, long wayPointId, String comment) {
        getCommentAddressApiProvider().sendComment(taskId, wayPointId, comment);
    }

    /**
     * Charger events save a timestamp under the key read back by the matching getter, notify the
     * smart alert manager and the parking detector, and switch the activity detection interval
     * when that behaviour is enabled.
     */
    public PowerConnectionReceiver.PowerConnectionListener createPowerConnectionListener() {
        return new PowerConnectionReceiver.PowerConnectionListener() {
            @Override
            public void onChargerConnected() {
                // These keys are shared with getLastChargerConnectedAt and
                // getLastChargerDisconnectedAt below; renaming one side breaks the other.
                getKeyValueStorage().save("started charging at", System.currentTimeMillis());
                smartAlertManager.onTriggerForExitRegion(SmartAlert.TRIGGER_TYPE_CHARGER);
                parkingDetector.onChargerConnected();
                // Connecting sets the activity recognition interval to its minimum, and
                // disconnecting restores the initial value, both only when the configuration
                // enables it.
                if (getConfiguration().isUpdatingActivityRecognitionIntervalToMinWhileChargingEnabled()) {
                    getConfiguration().updateActivityDetectionIntervalToMin();
                }
            }

            @Override
            public void onChargerDisconnected() {
                getKeyValueStorage().save("stopped charging at", System.currentTimeMillis());
                smartAlertManager.onTriggerForEnterRegion(SmartAlert.TRIGGER_TYPE_CHARGER);
                parkingDetector.onChargerDisconnected();
                if (getConfiguration().isUpdatingActivityRecognitionIntervalToMinWhileChargingEnabled()) {
                    getConfiguration().updateActivityDetectionIntervalToInitialValue();
                }

            }

        };
    }

    /**
     * Returns whatever the key-value store gives for the timestamp key saved on charger
     * disconnect.
     */
    @Override
    public long getLastChargerDisconnectedAt() {
        return getKeyValueStorage().getLong("stopped charging at");
    }

    @Override
    public long getLastChargerConnectedAt() {
        return getKeyValueStorage().getLong("started charging at");
    }

    /**
     * Answers from the HTTP executor, which loginUser uses to force the local region.
     */
    public boolean isLocal() {
        return this.httpRequestExecutor.isLocal();
    }

    public void setAlraVioResponseCallbackForAllRequests(@NonNull AlraVioResponseCallback callback) {
        alraVioRequestMonitor.setAlraVioListenerForAllRequests(callback);
    }

    /**
     * Builds the listener given to the geofence event handler; it answers home and geofence-id
     * questions from the home manager and geofence provider and routes transitions to waypoint
     * geofence events.
     */
    public GeofenceEventHandler.BringgGeofenceListener createGeofenceListener() {
        return new GeofenceEventHandler.BringgGeofenceListener() {
            @Override
            public boolean isHomeCoordinates(final List<Home> homes, final double latitude, final double longitude) {
                return getHomeBaseManager().isHomeCoordinates(homes, latitude, longitude);
            }

            @NonNull
            @Override
            public Collection<String> getCurrentGeofenceIds() {
                return geofenceProvider.getCurrentGeofenceIds();
            }

            // Exit transitions go only to waypoint geofence events.
            @Override
            public void onRegionExit(@NonNull final WayPointTransitionData transitionData) {
                waypointGeofenceEvents.onExitTransition(transitionData);
            }

            @Override
            public void onRegionEnter(@NonNull final WayPointTransitionData transitionData) {
                waypointGeofenceEvents.onEnterTransition(transitionData);
                // Parking reports are made for waypoint regions only, not home regions.
                if (!transitionData.isHomeTransition()) {
                    parkingReporter.onGeofenceRegionEntered(transitionData);
                }
            }

            @Override
            public void showGeofenceAlert(@NonNull final WayPointTransitionData transitionData) {
                waypointGeofenceEvents.onTransitionAlertAvailable(transitionData);
            }

            // Enter transitions report a silent check-in and exit transitions a silent check-out,
            // both for the transition's task and waypoint; a transition that is neither reports
            // nothing.
            @Override
            public void reportSilentCheck(@NonNull final WayPointTransitionData transitionData) {
                long taskId = transitionData.getTaskId();
                long wayPointId = transitionData.getTransitionWayPointId();
                if (transitionData.isEnterTransition()) {
                    taskSilentReporterProvider.reportSilentCheckIn(taskId, wayPointId);
                } else if (transitionData.isExitTransition()) {
                    taskSilentReporterProvider.reportSilentCheckOut(taskId, wayPointId);
                }
            }
        };
    }

    /**
     * Reports a silent start with only the task id.
     */
    @Override
    public void reportSilentStartTask(@NonNull Task task) {
        taskSilentReporterProvider.reportSilentStart(task.getId());
    }

    /**
     * Delivery block calls are forwarded unchanged to the delivery blocks provider, which works
     * through the API.
     */
    public void getDeliveryBlocks(Callback<List<DeliveryBlock>> callback) {
        deliveryBlocksProvider.getDeliveryBlocks(callback);
    }

    public void assignToDeliveryBlock(long deliveryBlockId, Callback<DeliveryBlock> callback) {
        deliveryBlocksProvider.assignToDeliveryBlock(deliveryBlockId, callback);
    }

    public void unassignToDeliveryBlock(long deliveryBlockId, Callback<DeliveryBlock> callback) {
        deliveryBlocksProvider.unassignToDeliveryBlock(deliveryBlockId, callback);
    }

    public void reportAnalyticsDeliveryBlocksInvite(long displayedInAppAt, boolean didShow) {
        deliveryBlocksProvider.reportAnalyticsDeliveryBlocksInvite(displayedInAppAt, didShow);
    }

    /**
     * Ends the shift locally and then notifies the app listener on the main thread; also used
     * after a successful end-shift DELETE and after an acknowledged remote end.
     */
    public void endShiftFromRealtime() {
        BringgLog.info(LogTag.END_SHIFT, "endShiftLocally from realtime event, stopping the world now");
        onShiftEnded();
        executors.mainThread().execute(() -> {
            // The field is read once into a local so the null check and the call see the same
            // listener.
            OnShiftEndedEventListener listener = onShiftEndedEventListener;
            if (listener != null) {
                listener.onShiftEnded();
            }
        });
    }

    /**
     * Ends the shift in the local shift state and runs the full teardown without waiting for a
     * server response.
     */
    @Override
    public void onShiftEnded() {
        shiftStatusUpdater.endShiftLocally();
        onShiftEndApprovedByServer();
    }

    /**
     * Only a state other than offline is downgraded to bad connection, so an offline state stays
     * offline when more connection errors arrive.
     */
    @Override
    public void onConnectionError(final IOException e, WrappedRequest wrappedRequest) {
        if (isConnectionStatusOnline()) {
            networkConnectionManager.updateState(StateNetwork.NETWORK_STATE_BAD_CONNECTION);
        }
    }

    public void setRegion(@NonNull String region) {
        environmentManager.setRegion(region);
    }

    @NonNull
    public LoginApi getLoginApi() {
        return loginSupervisor;
    }

    public void setEnvironment(@NonNull BringgEnvironment environment) {
        environmentStore.saveEnvironment(environment);
    }

    public void setEndPointList(@NonNull Collection<ServerConfig> configList) {
        endPointConfigProvider.setServerList(configList);
    }

    public void setSelectedServerConfig(@NonNull ServerConfig config) {
        endPointConfigProvider.setSelectedServerConfig(config);
    }

    /**
     * Does nothing before login, since configuration is fetched from the server with the user's
     * credentials.
     */
    public void refreshConfiguration() {
        if (authenticated) {
            configurationProvider.updateAppConfigurationFromRemote();
        }
    }

    /**
     * Without a login the callback is told success at once, so callers can move on. A pending
     * end-shift with a scheduled retry answers retry-later and returns.
     */
    @Override
    public void endShift(@Nullable final EndShiftCallback callback) {
        if (!authenticated) {
            BringgLog.error(TAG, "ignoring end shift, user not authenticated, stack=" + Utils.stackTraceToString(new Throwable()));
            if (callback != null) {
                callback.onEndShiftSuccess();
            }
            return;
        }

        // This avoids sending a second end-shift request while the first is already waiting for a
        // retry.
        if (callback != null && shiftStatusUpdater.isWaitingForEndShiftResponse() &&
                requestQueueExecutor.wasRetryScheduled()) {
            callback.onEndShiftRetryLater();
            return;
        }

        // When offline with no pending request the callback hears retry-later, but the method does
        // not return here, so the request is still handed to the shift updater below.
        if (isConnectionStatusOffline() && !shiftStatusUpdater.isWaitingForEndShiftResponse()) {
            BringgLog.info(TAG, "end shift requested while offline");
            if (callback != null) {
                callback.onEndShiftRetryLater();
            }
        }

        // The location is taken before stored location history is uploaded, and the wrapper makes
        // a successful end run the local shift teardown.
        Location lastLocation = getLastLocation();
        reportLocationHistory();
        shiftStatusUpdater.endShift(new ShiftEndCallbackWrapper(callback), lastLocation);
    }

    /**
     * Delegates unchanged to the shift updater.
     */
    public void createPendingShift(final boolean forceNewShift,
                                   @NonNull final CreatePendingShiftCallback callback) {
        shiftStatusUpdater.requestCreatePendingShift(forceNewShift, callback);
    }

    /**
     * When shift is officially ended. Can be triggered by remote or local call
     */
    public void onShiftEndApprovedByServer() {
        // The shift state is assumed already ended; this stops monitors, reports the end, then
        // stops network tracking, the request queue, the shift service, ETA and event counting,
        // and polling.
        BringgLog.info(LogTag.END_SHIFT, "onShiftEndApproveByServer, stopping the world now");
        stopShiftDependentMonitors();
        shiftEventReporter.onShiftEnded(getShift());
        networkConnectionManager.stopTracking();
        requestQueueExecutor.stop();
        shiftStatusUpdater.stopShiftService();
        getEtaHomeSender().cancelNextIterationForCalcETA();
        eventsCounterManager.turnOffEventsCounter();
        stopPollingServices();
    }

    /**
     * sync shift state from remote
     */
    @Override
    public void syncLocalShiftStateWithServer(@NonNull final GetShiftResultCallback callback) {
        // Before login the callback gets failure with the current local shift and no request is
        // made.
        if (this.authenticated) {
            BringgLog.info(LogTag.GET_SHIFT, "sync shift state called, region=" + getRegion());
            shiftStatusUpdater.getShiftStatusFromRemote(new ShiftStatusResultHandler(this, callback));
        } else {
            BringgLog.error(LogTag.GET_SHIFT, "sync shift state called before login, stack=" + Utils.stackTraceToString(new Throwable()));
            callback.onGetShiftStatusFailed(getShift());
        }
    }

    /**
     * Unlike syncLocalShiftStateWithServer this has no authentication check and goes to the server
     * without the request queue.
     */
    @Override
    public void syncShiftStateWithServerForceBypassQueue(@NonNull GetShiftResultCallback callback) {
        BringgLog.info(LogTag.GET_SHIFT, "sync shift state from remote without queue");
        shiftStatusUpdater.syncShiftStateWithServerForceBypassQueue(new ShiftStatusResultHandler(this, callback));
    }

    /**
     * Only ack type 1 gets a response handler, which runs teardown once the request is finished;
     * other types are sent without a callback.
     */
    public void shiftAck(int type, long shiftId, String message) {
        BringgLog.info("SHIFT_ACK", "type=" + type + "shiftId=" + shiftId + ", message=" + message + ", stack=" + Utils.stackTraceToString(new Throwable()));
        HttpResponseCallback callback = null;
        if (type == 1) {
            callback = this::handleShiftAckEndedResponse;
        }

        shiftStatusUpdater.shiftAck(type, shiftId, message, callback);
    }

    public void handleShiftAckEndedResponse(WrappedResponse response) {
        // A request is finished when it succeeded or failed in a way marked irrecoverable; a
        // recoverable failure runs no teardown here.
        boolean doneProcessingRequestOfThisResponse = response.success() ||
                response.irrecoverableHttpError() || response.irrecoverableConnectionError();
        BringgLog.info(LogTag.END_SHIFT, "handleShiftAckEndedSuccessfully, doneProcessingRequestOfThisResponse=" +
                doneProcessingRequestOfThisResponse);
        if (doneProcessingRequestOfThisResponse) {
            onShiftEndApprovedByServer();
        }
    }

    /**
     * Delegates unchanged to the shift updater.
     */
    @Override
    public void startShiftAndWaitForApproval(final boolean forceNewShift,
                                             @NonNull final StartShiftCallback startShiftResultCallback) {
        shiftStatusUpdater.startShiftAndWaitForApproval(forceNewShift, startShiftResultCallback);
    }

    /**
     * Delegates unchanged to the shift updater.
     */
    @Override
    public void startShiftAndNotifyServer(final boolean forceNewShift) {
        shiftStatusUpdater.startShiftAndNotifyServer(forceNewShift);
    }

    /**
     * Delegates unchanged to the shift updater with the server's shift id.
     */
    public void startShiftFromRemote(long shiftId) {
        shiftStatusUpdater.startShiftFromRemote(shiftId);
    }

    /**
     * Starts all shift dependent logic once the shift foreground service runs.
     */
    public void onShiftServiceStarted() {
        // When the service starts but the local shift is off, state is synced from the server
        // bypassing the queue and nothing else starts.
        boolean isOnShift = this.isOnShift();
        if (!isOnShift) {
            Shift shift = getShift();
            ShiftSyncErrorCallback callback = new ShiftSyncErrorCallback(this, shift);
            syncShiftStateWithServerForceBypassQueue(callback);
            return;
        }

        // Guards against starting monitors twice when the service reports more than once.
        if (shiftLogicStarted) {
            BringgLog.info(LogTag.START_SHIFT, "ignoring shift service started, logic was already started");
            return;
        }
        this.shiftLogicStarted = true;

        // The account, request queue and configuration are refreshed first so components started
        // below see current settings.
        loginSupervisor.syncUserAccount();
        requestQueueExecutor.resume();
        refreshConfiguration();
        // Reads whichever configuration is current now; the refresh above may still be in flight
        // and is applied later through onNewConfigurationSuccess.
        Configuration configuration = getConfiguration();
        getActivityController().updateConfig(configuration);
        // the login's configuration came while off shift, when onNewConfigurationSuccess leaves the flag as it was
        realTimeConnection.setUseLeanTaskUpdates(configuration.getFeatureFlags().isUseLeanTaskUpdatesEnabled());

        // Admin messages and floating inventory initialise once per shift start.
        adminMessageStorage.init();
        floatingInventoryData.init();

        // Time handling was initialised in the constructor and is initialised again on each shift
        // start.
        TimeUtil.init(context);
        eventsCounterManager.initTrafficStats();
        // The parking detector is reset before its listeners are re-registered, matching the reset
        // and unregister in stopShiftDependentMonitors.
        parkingDetector.reset();
        parkingDetector.registerParkingStateChangedListener(parkingReporter);
        // The casts pick the parking-listener view of objects that implement more than one
        // listener interface.
        registerParkingListener((ParkingDrivingStateListener) parkingDetector);
        registerParkingListener((ParkingDrivingStateListener) locationEventAnalyticsReporter);

        // Listeners are registered before location updates are requested, so the first fixes reach
        // them.
        registerLocationListeners(locationManager);
        updateLocationWithPermissionCheck();
        // Network tracking starts before the realtime connection so connection state is tracked
        // when it connects.
        networkConnectionManager.startTracking();
        getRealTimeConnection().connect();

        locationMonitorBroadcaster.registerGpsStatusChanges(context);
        powerConnectionBroadcaster.registerPowerConnectionReceiver(context);

        // Registers home geofences and the upcoming task geofences, with true also asking for
        // existing ones.
        geofenceProvider.registerGeofences(getTaskGeofenceGenerator().getFutureGeofences(
                getHomeBaseManager().getHomeGeofences(), getTaskAutomator(), true));

        // Home state starts from the last known location, which can be null right after start.
        homeStateHelper.initUserHomeState(getLastLocation());

        // Device configuration supervision starts here and stops in stopShiftDependentMonitors.
        deviceConfigurationSupervisor.start();

        getActivityController().startActivityUpdate();
        // With bluetooth monitoring disabled the same four listeners are explicitly unregistered,
        // so a configuration change between shifts takes effect; detection starts in both cases.
        if (getConfiguration().useBluetoothStateMonitoring()) {
            carBluetoothDetector.registerCarBTStateChangedListener(smartAlertManager);
            carBluetoothDetector.registerCarBTStateChangedListener(getHomeBaseManager());
            carBluetoothDetector.registerCarBTStateChangedListener(parkingDetector);
            carBluetoothDetector.registerCarBTStateChangedListener(parkingDrivingStateNotifier);
        } else {
            carBluetoothDetector.unregisterCarBTStateChangedListener(parkingDetector);
            carBluetoothDetector.unregisterCarBTStateChangedListener(smartAlertManager);
            carBluetoothDetector.unregisterCarBTStateChangedListener(getHomeBaseManager());
            carBluetoothDetector.unregisterCarBTStateChangedListener(parkingDrivingStateNotifier);
        }
        carBluetoothDetector.startDetection(context);

        // A positive interval starts the health checker; for example 15 starts it, while 0 or a
        // negative value stops diagnostics.
        int diagnoseStatusPollingIntervalMinutes = getConfiguration().getDiagnoseStatusPollingIntervalMinutes();
        boolean pollingEnabled = diagnoseStatusPollingIntervalMinutes > 0;
        if (pollingEnabled) {
            BringgLog.info(TAG, "start polling for diagnostics config every " + diagnoseStatusPollingIntervalMinutes + " minutes");
            getApiHealthChecker().start();
        } else {
            stopDiagnostics();
        }

        // The shift start is reported before logs are sent if needed.
        shiftEventReporter.onShiftStarted(getShift());
        sendLogsIfNeeded();

        // The observer is given this client and attached to the task loaded stream.
        taskMemoryUpdater.getTasksLoadedLiveData().observeForever(new TasksLoadedObserver(this));

        // The remaining start work needs main-thread LiveData calls, so it is posted there.
        executors.mainThread().execute(this::onForegroundServiceStarted);
    }

    private void onForegroundServiceStarted(){
        // Rechecks the shift on the main thread; when it is off a server sync is started, but the
        // method carries on and still attaches the observer and posts shift state.
        boolean isOnShift = this.isOnShift();
        if (!isOnShift) {
            Shift shift = getShift();
            ShiftSyncErrorCallback callback = new ShiftSyncErrorCallback(this, shift);
            syncShiftStateWithServerForceBypassQueue(callback);
        }
        // The start listener fires only when on shift and is then cleared, making it one-shot.
        if (isOnShift) {
            if(onShiftStartedListener != null){
                onShiftStartedListener.onShiftStarted();
                setOnShiftStartedListener(null);
            }
        }

        // observeForever must run on the main thread; the matching removal is in
        // stopShiftDependentMonitors.
        networkConnectivityLiveData.observeForever(networkStateObserver);

        BringgLog.info(LogTag.START_SHIFT, "onShiftForegroundServiceStarted, all shift based guys are now started");
        // Posted last, once all shift components are running.
        shiftLiveData.postValue(getShift());
        shiftActiveLiveData.postValue(true);
    }

    /**
     * The listener is stored and, when already logged in and on shift, also fired immediately.
     */
    @Override
    public void setOnShiftStartedListener(@Nullable OnShiftStartedListener shiftStartedListener) {
        this.onShiftStartedListener = shiftStartedListener;
        if (shiftStartedListener != null && authenticated && this.isOnShift()) {
            shiftStartedListener.onShiftStarted();
        }
    }

    @NonNull
    public ApiManager getApi() {
        return api;
    }

    @NonNull
    public RealTimeClient getRealTimeConnection() {
        return realTimeConnection;
    }

    @NonNull
    public SharedPreferencesWrapper getSharedPreferencesWrapper() {
        return sharedPreferencesWrapper;
    }

    public HomeBaseGeofenceManager getHomeBaseManager() {
        return homeBaseGeofenceManager;
    }

    /**
     * The reporter, possibly null, is forwarded into the existing shift event reporter rather than
     * replacing it.
     */
    public void setShiftEventReporter(@Nullable EventReporter shiftEventReporter) {
        this.shiftEventReporter.setEventReporter(shiftEventReporter);
    }

    /**
     * The same app reporter is fanned out to four components: smart alerts, home events, parking
     * detection and the location blocker.
     */
    public void setAnalyticsEventReporter(@Nullable EventReporter eventReporter) {
        smartAlertManager.setHomeEventReporter(eventReporter);
        homeEventReporter.setHomeEventReporter(eventReporter);
        parkingDetector.setEventReporter(eventReporter);
        locationBlocker.setEventReporter(eventReporter);
    }

    @NonNull
    public TaskGeofenceGenerator getTaskGeofenceGenerator() {
        return taskGeofenceGenerator;
    }

    /**
     * Called from the geofence intent service through the static hook set in the constructor.
     */
    @Override
    public void onGeofence(@NonNull final String geofenceId) {
        // Geofence triggers arriving while off shift are logged and dropped.
        if (!isOnShift()) {
            BringgLog.error("geofence triggered", "id: " + geofenceId + " while off shift");
            return;
        }
        // Ids are resolved against the provider's registered geofences; an unknown id is logged
        // and ignored.
        BringgGeofence geofence = geofenceProvider.getGeofenceById(geofenceId);

        if (geofence == null) {
            BringgLog.error("geofence not found", "id: " + geofenceId);
        } else {
            smartAlertManager.onGeofenceTriggered(geofence);
        }
    }

    @Override
    public void onGeofenceError(final String message) {
        BringgLog.error(TAG, "on geofence error: " + message);
    }

    /**
     * True when the provider has a geofence for this waypoint.
     */
    public boolean hasActiveGeofenceForWayPoint(final long wayPointId) {
        return geofenceProvider.getGeofenceOfWayPoint(wayPointId) != null;
    }

    /**
     * Registration happens only on shift, so task events that arrive off shift add nothing.
     */
    @Override
    public void addGeofences(@NonNull List<? extends BringgGeofence> geofences) {
        if (isOnShift()) {
            geofenceProvider.registerGeofences(geofences);
        }
    }

    /**
     * With false, existing geofences are not requested again, only new future ones.
     */
    public void addFutureGeofences(boolean addExisting) {
        addGeofences(getTaskGeofenceGenerator().getFutureGeofences(
                getHomeBaseManager().getHomeGeofences(), getTaskAutomator(), addExisting));
    }

    public void removeGeofencesForTask(long taskId) {
        geofenceProvider.removeGeofencesForTask(taskId);
    }

    @NonNull
    public Collection<BringgGeofence> getCurrentGeofences() {
        return geofenceProvider.getCurrentGeofences();
    }

    /**
     * The same debugging listener is added to four components, and
     * removeDebuggingHomeDetectionListener removes it from the same four.
     */
    public void addDebuggingHomeDetectionListener(DebuggingHomeDetectionListener debuggingHomeDetectionListener) {
        smartAlertManager.addDebuggingHomeDetectionListener(debuggingHomeDetectionListener);
        getHomeBaseManager().addDebuggingHomeDetectionListener(debuggingHomeDetectionListener);
        geofenceProvider.addDebuggingHomeDetectionListener(debuggingHomeDetectionListener);
        beaconDetectionSupervisor.addDebuggingHomeDetectionListener(debuggingHomeDetectionListener);
    }

    public void removeDebuggingHomeDetectionListener(DebuggingHomeDetectionListener debuggingHomeDetectionListener) {
        smartAlertManager.removeDebuggingHomeDetectionListener(debuggingHomeDetectionListener);
        getHomeBaseManager().removeDebuggingHomeDetectionListener(debuggingHomeDetectionListener);
        geofenceProvider.removeDebuggingHomeDetectionListener(debuggingHomeDetectionListener);
        beaconDetectionSupervisor.removeDebuggingHomeDetectionListener(debuggingHomeDetectionListener);
    }

    @NonNull
    public Collection<BeaconDetector> getConnectedBeaconDetectors() {
        return beaconDetectionSupervisor.getConnectedDetectors();
    }

    /**
     * Can be null before any fix has been received.
     */
    @Nullable
    @Override
    public Location getLastLocation() {
        return locationManager.getLastLocation();
    }

    public @NonNull LiveData<Location> getLastKnownLocation(){
        return locationManager.getLastKnownLocation();
    }

    @Override
    public boolean isLocationAvailable() {
        return locationManager.isLocationAvailable();
    }

    @Override
    public void checkLocationAvailability(@NonNull GoogleApiTaskErrorListener listener) {
        locationManager.checkLocationAvailability(listener);
    }

    /**
     * Registering off shift is reported as a non-fatal error but still goes ahead.
     */
    @Override
    public void registerLocationListener(@NonNull LocationListener locationListener) {
        if (!isOnShift()) {
            BringgLog.nonFatal(new IllegalStateException("can't register for location updates while not on shift, listeners are cleared when shift ends so you have to make sure that you re-register after shift has started!"));
        }
        locationManager.registerLocationListener(locationListener);
    }

    @Override
    public void unRegisterLocationListener(@NonNull LocationListener locationListener) {
        locationManager.unRegisterLocationListener(locationListener);
    }

    @Override
    @NonNull
    public UserSpeed getUserSpeed() {
        return userSpeed;
    }

    /**
     * The shared UserSpeed is updated in place and the parking and driving state is rechecked on
     * every change.
     */
    @Override
    public void onSpeedChanged(@NonNull UserSpeed userSpeed) {
        this.userSpeed.update(userSpeed);
        getParkingDrivingStateNotifier().checkStateOnSpeedChange();
    }

    /**
     * An unchanged speed still triggers a speed-based state check.
     */
    @Override
    public void onSpeedSame() {
        getParkingDrivingStateNotifier().checkStateBySpeed();
    }

    /**
     * Posted to the main thread, where the decision to start or stop beacons is made.
     */
    @Override
    public void startBeaconServiceIfNeeded(@Nullable Home home) {
        executors.mainThread().execute(() -> startBeaconForHome(home));
    }

    /**
     * Runs under the client's monitor, the same lock as the synchronized stopBeaconService, so
     * connect and disconnect calls do not interleave.
     */
    private void startBeaconForHome(Home home){
        synchronized (this){
            // Beacons start only for a home that has beacons enabled while on shift; a null home
            // or an off shift disconnects them.
            boolean shouldStartBeaconServices = home != null && home.isBeaconEnabled() && isOnShift();
            if (shouldStartBeaconServices) {
                HomeBaseGeofenceManager homeBaseGeofenceManager = getHomeBaseManager();
                final SmartAlertManager smartAlertManager = this.smartAlertManager;
                beaconDetectionSupervisor.connect(context,
                        this, homeBaseGeofenceManager, this, getApi(), smartAlertManager
                                .getDebuggingHomeDetectionListeners(), home);
            } else {
                stopBeaconService();
            }
        }
    }

    @Override
    public synchronized void stopBeaconService() {
        beaconDetectionSupervisor.disconnect();
    }

    /**
     * Refreshes location and, when a last fix exists, reports it at once with the ids of started
     * tasks.
     */
    public void handleGoingOfflineWarning() {
        updateLocationWithPermissionCheck();
        final Location lastLocation = this.getLastLocation();
        // With no last location nothing is reported, only logged.
        if (lastLocation != null) {
            BringgLog.info(TAG, "warned before offline - updating last location from " + lastLocation.getTime());
            LongSparseArray startedTasks = getTaskProvider().getStartedTasksIds();
            reportLocationProvider.reportLocation(lastLocation, startedTasks);
        } else {
            BringgLog.info(TAG, "warned before offline - no last location");
        }
    }

    /**
     * The cast binds before the division, so the value is cast to int and then divided as an
     * integer: 5500 milliseconds gives 5. Off shift the result is 0.
     */
    public int getLocationUpdateSpeedInSeconds() {
        return isOnShift() ? (int) simpleLocationReporter.getLocationUpdateFrequency() / 1000 : 0;
    }

    /**
     * Here the long is divided first and then cast: 9999 milliseconds gives 9. Off shift it
     * returns 0.
     */
    public int getLocationReportSpeedInSeconds() {
        return isOnShift() ? (int) (simpleLocationReporter.getLocationReportIntervalMillis() / 1000) : 0;
    }

    /**
     * Forwarded from the simple location reporter.
     */
    public int getLocationReportMinDistance() {
        return simpleLocationReporter.getMinDistanceBetweenReports();
    }

    public long getLastLocationReportTime() {
        return simpleLocationReporter.getLastReportedTime();
    }

    @Override
    public long getSecondsSinceLastLocationReport() {
        return simpleLocationReporter.getSecondsSinceLastLocationReport();
    }

    public long getMaxDelayBetweenLocationReports() {
        return simpleLocationReporter.getMaxTimeBetweenReports();
    }

    public long getMinTimeBetweenLocationReports() {
        return simpleLocationReporter.getLocationReportIntervalMillis();
    }

    public long getLastLocationUpdateReceivedAt() {
        return locationManager.getLastLocationUpdateReceivedAt();
    }

    public long getTimeLocationClientConnectedAt() {
        return locationManager.getTimeLocationClientConnectedAt();
    }

    /**
     * Speed, distance and accuracy level changes each reapply location settings; off shift they do
     * nothing.
     */
    @Override
    public void onSpeedStatusChanged(boolean slowStatus) {
        updateLocationWithPermissionCheck();
    }

    @Override
    public void onDistanceLevelChanged(int levelDistance) {
        updateLocationWithPermissionCheck();
    }

    /**
     * Fixes are handed to the reporter together with the ids of tasks started at that moment.
     */
    private void handleLocationUpdate(Location location) {
        simpleLocationReporter.onLocation(location, getTaskProvider().getStartedTasksIds());
    }

    @Override
    @NonNull
    public BatteryState getBatteryState() {
        return batteryMonitor.getBatteryState();
    }

    @Override
    public boolean isLoggedIn() {
        return loginSupervisor.isLoggedIn();
    }

    /**
     * Both conditions are needed: a shift marked on counts only while the login supervisor reports
     * a login.
     */
    @Override
    public boolean isOnShift() {
        return isLoggedIn() && getShift().isOn();
    }

    @Override
    public void onAccuracyLevelChanged(int level) {
        updateLocationWithPermissionCheck();
    }

    /**
     * Any state other than offline counts as online, including bad connection.
     */
    @Override
    public boolean isConnectionStatusOnline() {
        return this.networkConnectionManager.getState() != StateNetwork.NETWORK_STATE_OFFLINE;
    }

    /**
     * The exact complement of isConnectionStatusOnline.
     */
    @Override
    public boolean isConnectionStatusOffline() {
        return this.networkConnectionManager.getState() == StateNetwork.NETWORK_STATE_OFFLINE;
    }

    @Override
    public void onCurrentTaskResume(@NonNull evlaria.models.Task task) {
        updateLocationWithPermissionCheck();
    }

    /**
     * Task starts off shift are logged with a stack trace and ignored.
     */
    @Override
    public void onTaskStarted(@NonNull evlaria.models.Task task) {
        if (!isOnShift()) {
            BringgLog.error(TAG, "ignoring start task event while off shift, taskId=" + task.getId() +
                    ", stack=" + Utils.stackTraceToString(new Throwable()));
            return;
        }

        // The hands-free hook is optional and only receives the task id.
        if (handsFreeInteraction != null) {
            handsFreeInteraction.onTaskStarted(task.getId());
        }
        updateLocationWithPermissionCheck();
        // Geofences are added for the waypoints still ahead in the task.
        addGeofences(getTaskGeofenceGenerator().getGeofenceForFutureWayPoints(task));
    }

    /**
     * Off shift the check-in is ignored; on shift the waypoint's own geofence is set after
     * location settings are refreshed.
     */
    @Override
    public void onWayPointCheckIn(@NonNull Waypoint waypoint) {
        if (!isOnShift()) {
            BringgLog.error(TAG, "ignoring waypoint check-in event while off shift, waypointId=" + waypoint.getId() +
                    ", stack=" + Utils.stackTraceToString(new Throwable()));
            return;
        }

        updateLocationWithPermissionCheck();
        getTaskGeofenceGenerator().setGeofenceForWayPoint(waypoint);
    }

    /**
     * The current waypoint's geofences are dropped and the remaining future waypoints get theirs.
     */
    @Override
    public void onTaskCheckOutAndNotDone(@NonNull evlaria.models.Task task, long currentWayPointId, long nextWayPointId) {
        updateLocationWithPermissionCheck();
        geofenceProvider.removeGeofencesForWayPoint(currentWayPointId);
        addGeofences(getTaskGeofenceGenerator().getGeofenceForFutureWayPoints(task));
    }

    /**
     * Location settings refresh first; an id of 0 stands for no active task, so geofence and
     * destination cleanup are skipped.
     */
    @Override
    public void onActiveTaskCleared(long activeTaskId) {
        updateLocationWithPermissionCheck();
        if(activeTaskId == 0){
            return;
        }
        removeGeofencesForTask(activeTaskId);
        DistanceMonitor.getInstance().removeDestination();
    }

    @Override
    public void onTaskListSet() {
        updateLocationWithPermissionCheck();
    }

    /**
     * Cleans up as an active-task clear, then in route mode on shift recalculates future task
     * geofences when the generator says the new task count needs it, and finally tells the memory
     * updater.
     */
    @Override
    public void onTaskRemoved(long taskId) {
        onActiveTaskCleared(taskId);
        boolean isRouteMode = getConfiguration().isRouteMode();
        int taskCount = getTaskProvider().getTaskCount();
        TaskGeofenceGenerator taskGeofenceGenerator = getTaskGeofenceGenerator();
        if (isRouteMode && isOnShift() && taskGeofenceGenerator.shouldRecalculateFor(taskCount)) {
            addGeofences(taskGeofenceGenerator.getGeofencesForFutureTasks(getTaskAutomator().getSortedTasks()));
        }
        taskMemoryUpdater.onTaskRemoved(taskId);
    }

    @Override
    public void onError(final int action, final String message) {
        BringgLog.error("Geofence Action: " + action, message);
    }

    @NonNull
    public KeyValueStorage getKeyValueStorage() {
        return keyValueStorage;
    }

    @Override
    @NonNull
    public LogStorage getLogStorage() {
        return getSdkDbStorage().getLogStorage();
    }

    /**
     * Runs a blocking history request, so it is marked for worker threads.
     */
    @WorkerThread
    @NonNull
    public List<Task> getHistoryTasks(long shiftId, int page) {
        return taskHistoryInteractor.getHistoryTasks(shiftId, page);
    }

    /**
     * Same as the shift variant with a null shift id.
     */
    @WorkerThread
    @NonNull
    public List<Task> getHistoryTasks(int page) {
        return taskHistoryInteractor.getHistoryTasks(null, page);
    }

    /**
     * Deposit calls from here down are forwarded unchanged to the SDK database.
     */
    @Override
    public void addDeposits(List<Deposit> deposits) {
        getSdkDbStorage().addDeposits(deposits);
    }

    @Override
    public void clearDoneDeposits() {
        getSdkDbStorage().clearDoneDeposits();
    }

    @Override
    public void clearOpenDeposits() {
        getSdkDbStorage().clearOpenDeposits();
    }

    @Override
    @NonNull
    public List<Task> getTasksWithPendingCash() {
        return getSdkDbStorage().getTasksWithPendingCash();
    }

    @Override
    public void updateDeposit(long id, float amount, String depositedAt) {
        getSdkDbStorage().updateDeposit(id, amount, depositedAt);
    }

    @Override
    @NonNull
    public List<Deposit> getAllDeposits() {
        return getSdkDbStorage().getAllDeposits();
    }

    @Override
    @NonNull
    public List<Task> getTasksAvailableForDeposit() {
        return getSdkDbStorage().getTasksAvailableForDeposit();
    }

    @Override
    @NonNull
    public List<Deposit> getDoneDeposits() {
        return getSdkDbStorage().getDoneDeposits();
    }

    @Override
    @NonNull
    public List<Deposit> getOpenDeposits() {
        return getSdkDbStorage().getOpenDeposits();
    }

    @NonNull
    public TrafficDetector getTrafficDetector() {
        return trafficDetector;
    }

    @NonNull
    public ActivityController getActivityController() {
        return activityController;
    }

    @Override
    public boolean isWaitForAcceptReply() {
        return getConfiguration().isWaitForAcceptReply();
    }

    @Override
    public boolean isEnableAlraVioRequest() {
        return getConfiguration().isEnableAlraVioRequest();
    }

    public void sendLogs(@NonNull LogFile logFile) {
        logsReportSupervisor.sendLogFile(logFile);
    }

    @Override
    public ApiKeyConfig getApiKeyConfig() {
        return getConfiguration().getApiKeyConfig();
    }

    /**
     * Home state is reset from the last location only on shift.
     */
    @Override
    public void resetHomeStateAfterConfigChange() {
        if (!isOnShift()) {
            return;
        }
        homeStateHelper.resetHomeStateAfterConfigChange(getLastLocation());
    }

    @NonNull
    public RouteOptimizerProvider getRouteOptimizerProvider() {
        return routeOptimizerProvider;
    }

    public ResourceProvider getResourceProvider() {
        return resourcesRepository;
    }

    // Less than 100 MB of free space counts as full.
    public boolean isDeviceStorageFull() {
        // Free space is measured on the partition holding the app's files directory.
        File filesDir = context.getFilesDir();
        long freeSpace = filesDir.getFreeSpace();
        // 104857600 is 100 × 1024 × 1024 bytes, so 50 MB free returns true and 200 MB returns
        // false.
        return freeSpace < 104857600L;
    }

    @NonNull
    public AnalyticsController getAnalyticsController() {
        return analyticsController;
    }

    @Override
    public CarHandsFreeConnectionDataProvider getCarHandsFreeConnectionDataProvider() {
        return carBluetoothDetector;
    }

    @NonNull
    @Override
    public ParkingDetectorConfiguration getParkingDetectorConfiguration() {
        return getConfiguration();
    }

    @Override
    public int getCurrentUserActivityType() {
        return parkingDetector.getCurrentUserActivityType();
    }

    @NonNull
    @Override
    public ParkingState getCurrentParkingState() {
        return parkingDetector.getCurrentParkingState();
    }

    @NonNull
    public ParkingDrivingStateNotifierProvider getParkingDrivingStateNotifier() {
        return parkingDrivingStateNotifier;
    }

    /**
     * Configuration updates act only on shift: location settings are reapplied and the lean-update
     * flag is pushed to realtime.
     */
    @Override
    public void onNewConfigurationSuccess(@NonNull Configuration newConfiguration) {
        if (isOnShift()) {
            updateLocationWithPermissionCheck();
            // Activity detection picks up new settings only while the foreground service runs;
            // otherwise onShiftServiceStarted applies them.
            if(foregroundServiceStateProvider.isForegroundServiceRunning()) {
                getActivityController().updateConfig(newConfiguration);
            }
            realTimeConnection.setUseLeanTaskUpdates(newConfiguration.getFeatureFlags().isUseLeanTaskUpdatesEnabled());
        }
    }

    /**
     * Failures are ignored here; the current configuration stays in effect.
     */
    @Override
    public void onNewConfigurationFailed(int reason, Configuration currentConfiguration) {}

    @NonNull
    public AsyncDBAccessor getStorageHandler() {
        return asyncDbAccessor;
    }

    @NonNull
    public ImageStorage getImageStorage() {
        return imageStorage;
    }

    @Override
    @NonNull
    public ActivityDetectionConfig getActivityDetectionConfig() {
        return getConfiguration().getActivityDetectionConfig();
    }

    @Override
    public int getCurrentActivity() {
        return activityController.getCurrentActivity();
    }

    @Override
    public int getCurrentActivityConfidence() {
        return activityController.getCurrentActivityConfidence();
    }

    @Override
    @NonNull
    public RunDataProvider getRunDataProvider() {
        return runDataProvider;
    }

    @NonNull
    public CustomerPhoneProvider getCustomerPhoneProvider() {
        return customerPhoneProvider;
    }

    /**
     * Requires a live login and an on-shift state; each failed check logs a stack trace and
     * returns.
     */
    @Override
    public void uploadPendingLocationHistory(@Nullable Location lastLocation) {
        if (!authenticated) {
            BringgLog.error(TAG, "uploadPendingLocationHistory - ignoring location update because user is not authenticated, stack=" +
                    Utils.stackTraceToString(new Throwable()));
            return;
        }

        if (!isOnShift()) {
            BringgLog.error(TAG, "uploadPendingLocationHistory - ignoring location update because user is off-shift, stack=" +
                    Utils.stackTraceToString(new Throwable()));
            return;
        }

        // A supplied location is passed through the reporter before stored history is uploaded.
        if (lastLocation != null) {
            LongSparseArray startedTasksIds = getTaskProvider().getStartedTasksIds();
            simpleLocationReporter.onLocation(lastLocation, startedTasksIds);
        }
        reportLocationHistory();
    }

    @NonNull
    public DepositsProvider getUserDepositsProvider() {
        return userDepositsProvider;
    }

    public void setLoggingCurl(boolean loggingCurl) {
        this.httpRequestExecutor.setLoggingCurl(loggingCurl);
    }

    /**
     * Only a positive interval starts diagnostics; the message string is built but not logged.
     */
    public void runDiagnostics(int pollingIntervalMinutes, int period) {
        if (pollingIntervalMinutes > 0) {
            String message = "start polling for diagnostics request every " + pollingIntervalMinutes +
                    " minutes, period=" + period;
            getApiHealthChecker().startDiagnostics(7, pollingIntervalMinutes, period);
        }
    }

    public void stopDiagnostics() {
        getApiHealthChecker().stop();
    }

    @NonNull
    public ApiHealthChecker getApiHealthChecker() {
        return apiHealthChecker;
    }

    /**
     * Delegates to the logs report supervisor, which decides whether a report is due.
     */
    @VisibleForTesting
    public void sendLogsIfNeeded() {
        logsReportSupervisor.reportIfNeeded();
    }

    @NonNull
    public TaskAutomator getTaskAutomator() {
        return taskAutomator;
    }

    /**
     * Location is sent over realtime only while it is connected; otherwise the report is not sent
     * here.
     */
    @Override
    public void reportLocation(@NonNull LocationReportData data) {
        if (isConnected()) {
            getRealTimeConnection().reportLocation(data);
        }
    }

    @Override
    public boolean isConnected() {
        return getRealTimeConnection().isConnected();
    }

    public void setRunClosingInteractor(@NonNull final RunClosingInteractor runClosingInteractor) {
        this.homeBaseGeofenceManager.setRunClosingInteractor(runClosingInteractor);
    }

    @Override
    @NonNull
    public PollingService getPollingService() {
        return pollingHandler;
    }

    @Override
    @NonNull
    public TaskFetcher getTaskFetcher() {
        return taskFetcher;
    }

    @Override
    public boolean isLowBattery() {
        return getBatteryState().isLow();
    }

    @NonNull
    public UserCredentials getUserCredentials() {
        return loginSupervisor;
    }

    @Override
    public boolean isSubscribed() {
        return getRealTimeConnection().isSubscribed();
    }

    @Override
    public long getLastEventTime() {
        return getRealTimeConnection().getLastEventTime();
    }

    public void setOnLeftHomeListener(@Nullable OnLeftHomeListener listener) {
        homeStateEventCallback.setOnLeftHomeListener(listener);
    }

    @Override
    public JsonObject getDeviceDataJson() {
        return DeviceData.getDeviceDataJson(context);
    }

    @Override
    public int getCurrentUserActivity() {
        return getActivityController().getCurrentUserActivity();
    }

    @Override
    public int getCurrentActivityConfidenceLevel() {
        return getActivityController().getCurrentActivityConfidenceLevel();
    }

    @Override
    public long getLastTimeActivityChanged() {
        return getActivityController().getLastTimeActivityChanged();
    }

    @NonNull
    public String printCurrentGeofenceIds() {
        return geofenceProvider.printCurrentGeofenceIds();
    }

    public void setLocationWaypointProvider(@Nullable LocationWaypointProvider locationWaypointProvider) {
        parkingReporter.setLocationWaypointProvider(locationWaypointProvider);
    }

    @Override
    @Nullable
    public User getCurrentUser() {
        return loginSupervisor.getUserFromCache();
    }

    public void setErrorCallback(@NonNull ErrorCallback errorCallback) {
        httpErrorCallback.setErrorCallback(errorCallback);
    }

    @NonNull
    public TaskProvider getTaskProvider() {
        return taskProvider;
    }

    @NonNull
    public RemoteTaskEventHandler getTaskEventHandler() {
        return realtimeTaskEventListener;
    }

    @NonNull
    public RemoteWaypointEventHandler getWaypointEventHandler() {
        return realtimeWaypointEventListener;
    }

    public void setNotificationsUpdater(@NonNull RemoteTaskEventsCallback remoteTaskEventsCallback) {
        taskMemoryUpdater.registerTaskEventsCallback(remoteTaskEventsCallback);
    }

    public void setOnShiftEndedListener(@NonNull OnShiftEndedEventListener onShiftEndedEventListener) {
        this.onShiftEndedEventListener = onShiftEndedEventListener;
    }

    /**
     * Handles async request results in order: missing data, success, throttling, irrecoverable
     * failure, and finally a recoverable failure while an end-shift is pending.
     */
    @Override
    public void handleResponseFromAsyncRequest(@Nullable WrappedRequest wrappedRequest, @Nullable WrappedResponse wrappedResponse) {
        // A missing request or response is treated like a still-pending end-shift when one is
        // waiting.
        if (wrappedRequest == null || wrappedResponse == null) {
            if (isWaitingForEndShiftResponse() && onShiftEndListener != null) {
                onShiftEndListener.onWaitingForEndShiftResponse();
            }
            return;
        }

        if (wrappedResponse.success()) {
            // A successful DELETE on a URL containing "/shift" while an end-shift is pending means
            // the server ended the shift, so local teardown runs and the listener is told it was
            // approved.
            boolean shiftEnded = wrappedRequest.getMethod().equalsIgnoreCase("DELETE") &&
                    wrappedRequest.getUrl().contains("/shift") && isWaitingForEndShiftResponse();
            if(shiftEnded) {
                endShiftFromRealtime();
                if(onShiftEndListener != null){
                    onShiftEndListener.onEndShiftApproved();
                }
            }
            return;
        }

        // Throttled responses go to the throttling listener when one is set and stop here.
        if (throttlingErrorListener != null && wrappedResponse.throttled()) {
            throttlingErrorListener.handleThrottlingError(wrappedResponse, wrappedRequest.getUrl());
            return;
        }

        // Irrecoverable failures end handling here without telling the end-shift listener.
        if (wrappedResponse.irrecoverableHttpError() || wrappedResponse.irrecoverableConnectionError()) {
            return;
        }

        // Any other failure while an end-shift is pending tells the listener the request is still
        // waiting.
        if (isWaitingForEndShiftResponse() && onShiftEndListener != null) {
            onShiftEndListener.onWaitingForEndShiftResponse();
        }
    }

    public void setOnEndShiftResponseListener(@Nullable OnShiftEndListener onEndShiftResponseListener) {
        this.onShiftEndListener = onEndShiftResponseListener;
    }

    public void setThrottlingErrorListener(@Nullable ThrottlingErrorListener listener) {
        this.throttlingErrorListener = listener;
    }

    @NonNull
    public GeofenceEventHandler getGeofenceEventHandlerProvider() {
        return geofenceEventHandler;
    }

    @NonNull
    public GeofenceStateListener getWaypointGeofenceEvents() {
        return waypointGeofenceEvents;
    }

    public void setHandsFreeInteraction(@NonNull HandsFreeInteraction handsFreeInteraction) {
        this.handsFreeInteraction = handsFreeInteraction;
    }

    public void setTaskInventoryChangedListener(@NonNull TaskInventoryChangedListener taskInventoryChangedListener) {
        inventoryActionsExecutor.registerInventoryChangedListener(taskInventoryChangedListener);
        inventoryUpdateExecutor.registerInventoryChangedListener(taskInventoryChangedListener);
    }

    /**
     * Broadcast tasks record a displayed event; in route mode an accepted task on shift adds its
     * own waypoint geofences if the generator allows more, otherwise all future geofences are
     * recomputed without existing ones.
     */
    @Override
    public void onTaskAdded(@NonNull Task task) {
        BringgLog.info(TAG, "onTaskAdded() called with: task_id=" + task.getId());
        if (task.isBroadcast()) {
            analyticsController.getTaskBroadcastAnalytics().onDisplayed(task.getId());
        }
        if (getConfiguration().isRouteMode() && task.isAccepted() && isOnShift()) {
            if (taskGeofenceGenerator.allowMoreFutureGeofences()) {
                addGeofences(taskGeofenceGenerator.getGeofenceForFutureWayPoints(task));
            } else {
                addFutureGeofences(false);
            }
        }
    }

    @Override
    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Fetches shift state only with a live login, an empty request queue and an online connection,
     * so it does not read server state ahead of pending queued requests.
     */
    public void refreshShiftState() {
        if (authenticated && isLoggedIn() && requestQueueExecutor.isEmpty() && isConnectionStatusOnline()) {
            BringgLog.info(LogTag.GET_SHIFT, "get shift status from remote");
            shiftStatusUpdater.getShiftStatusFromRemote(new ShiftStatusResultHandler(this, null));
        }
    }

    /**
     * The request queue executor also serves as the pending request data provider.
     */
    public PendingRequestDataProvider getPendingRequestDataProvider() {
        return requestQueueExecutor;
    }

    /**
     * Validates a remote end-shift event against the local shift before acting. Each rejected case
     * is acknowledged with its own ack type and leaves the shift running.
     */
    @Override
    public void onShiftEndedFromRemote(final long shiftId, @NonNull final String deviceId) {
        Shift currentShiftState = getShift();
        // A shift already off is reported to the listener as approved and needs no teardown.
        if (currentShiftState.isOff()) {
            if (onShiftEndListener != null) {
                onShiftEndListener.onEndShiftApproved();
            }
            BringgLog.info(LogTag.END_SHIFT, "got event but shift already off");
            return;
        }

        long localShiftId = currentShiftState.getId();

        // A different shift id is acknowledged with type 5 and ignored; for example remote 42 and
        // local 41.
        if (shiftId != localShiftId) {
            String message = "shift ids are different: remote shiftId: " + shiftId + ", local shiftId: " + localShiftId;
            BringgLog.info(LogTag.END_SHIFT, message);
            shiftAck(5, shiftId, message);
            return;
        }

        final String currentDeviceId = this.deviceIdGenerator.getDeviceId();

        // An empty device id in the event skips this check; a non-empty one must equal the local
        // id or the event is acknowledged with type 6 and ignored.
        if (StringExtensions.nonEmpty(deviceId) && !currentDeviceId.equals(deviceId)) {
            String message = "wrong device id: " + deviceId + ", current device id: " + currentDeviceId;
            BringgLog.info(LogTag.END_SHIFT, message);
            shiftAck(6, shiftId, message);
            return;
        }

        BringgLog.info(LogTag.END_SHIFT, "from event");
        // The matching event is acknowledged with type 1, whose handler tears down once the
        // request finishes, and the local teardown also runs immediately.
        shiftAck(1, shiftId, "");
        endShiftFromRealtime();
    }

    @NonNull
    public RunActions getRunActions() {
        return runActions;
    }

    /**
     * A new callback is told the current connection state right away, but only with a live login.
     */
    public void setNetworkConnectionCallback(@Nullable NetworkConnectionCallback callback) {
        networkConnectionCallback.setNetworkConnectionCallback(callback);
        if(callback != null && authenticated){
            if(isConnectionStatusOnline()){
                callback.onNetworkConnectionOnline();
            }else{
                callback.onNetworkConnectionOffline();
            }
        }
    }

    public void registerConfigurationChangeListener(@NonNull ConfigurationConsumer configurationConsumer) {
        configurationChangeRegistry.register(configurationConsumer);
    }

    /**
     * After reconnecting, server state decides: on means upload history and observe task loading
     * again, off is treated as a remote end for the server shift's id and this device.
     */
    public void onNetworkConnectionResumed() {
        syncLocalShiftStateWithServer(new GetShiftResultCallback() {
            @Override
            public void onGetShiftStatusResult(@NonNull Shift shift) {
                if(shift.isOn()){
                    if (authenticated) {
                        reportLocationHistory();
                        taskMemoryUpdater.getTasksLoadedLiveData().observeForever(new TasksLoadedObserver(BringgSDKClient.this));
                    }
                }else {
                    // Passing this device's own id makes the device check pass, so the shift id
                    // comparison in onShiftEndedFromRemote decides the outcome.
                    onShiftEndedFromRemote(shift.getId(), deviceIdGenerator.getDeviceId());
                }
            }

            @Override
            public void onGetShiftStatusFailed(@Nullable Shift currentShift) {
                BringgLog.error(LogTag.GET_SHIFT, "failed to obtain shift from server after connection restored");
            }
        });
    }

    /**
     * Registration runs on the network executor with the current user id; without a login the
     * callback, when given, gets an error right away.
     */
    @Override
    public void registerToPushNotificationService(@NonNull String token,
                                                  @NonNull String bundleId,
                                                  @Nullable ResponseCallback callback) {
        if (this.authenticated) {
            executors.network().execute(() ->
                    getApi().registerToPushService(token, bundleId, loginSupervisor.getUserId(), callback)
            );
        } else {
            String message = "unable to register to push notification service: user has not logged in";
            BringgLog.error("registerToPushNotificationService", message);
            if (callback != null) {
                callback.onError(0, -1, message);
            }
        }
    }

    @NonNull
    public ClusterActions getClusterActions() {
        return clusterActions;
    }

    @NonNull
    public VehicleRepository getVehicleRepository() {
        return vehicleRepository;
    }

    @NonNull
    public ShiftPreconditionsChecker getShiftPreconditionsChecker() {
        return shiftPreconditionsChecker;
    }

    @NonNull
    public PhoneNumberValidator getPhoneNumberValidator() {
        return phoneNumberTool;
    }

    @NonNull
    public InventoryMemoryStorage getInventoryMemoryStorage() {
        return inventoryMemoryStorage;
    }

    public void registerParkingListener(@NonNull ParkingDrivingStateListener parkingStateListener) {
        getParkingDrivingStateNotifier().registerParkingListener(parkingStateListener);
    }

    @NonNull
    public Executors getSdkExecutors() {
        return executors;
    }

    /**
     * A new provider is built on each call from the current endpoint configuration.
     */
    @NonNull
    public OpenIdConnectDataProvider getOpenIdConnectDataProvider() {
        return new OpenIdConnectRemoteDataProvider(context, endPointConfigProvider);
    }

    @NonNull
    public EmergencyClient getEmergencyClient() {
        return emergencyClient;
    }

    @NonNull
    public UserProvider getUserProvider() {
        return loginSupervisor;
    }

    /**
     * Read-only views of the LiveData the client posts; the getters below expose the same LiveData
     * objects the client writes.
     */
    @NonNull
    public LiveData<Shift> shiftLiveData() {
        return shiftLiveData;
    }

    @NonNull
    public LiveData<BringgUser> getUser() {
        return loginSupervisor.getUser();
    }

    @NonNull
    public LiveData<Boolean> isLoggedInLiveData() {
        return loggedInLiveData;
    }

    @NonNull
    public LiveData<Boolean> isShiftActive() {
        return shiftActiveLiveData;
    }

    @NonNull
    public LiveData<ChatDataStore> chatLiveData() {
        return chatProvider.getGetChatLiveData();
    }

    @NonNull
    public LiveData<Event<WayPointGeofenceEvent>> geofenceEvents() {
        return waypointGeofenceEvents.getGeofenceEvents();
    }

    @NonNull
    public LiveData<ConfigUpdate> configurationLiveData() {
        return configurationProvider.configurationUpdateLiveData();
    }

    @NonNull
    public String getRegion() {
        return environmentStore.getRegion();
    }

    @NonNull
    public BringgEnvironment getEnvironment() {
        return environmentStore.getEnvironment();
    }

    @NonNull
    public EnvironmentConfig getEnvironmentConfig() {
        return endPointConfigProvider.getEnvironmentConfig();
    }

    /**
     * Looks up a stored environment's configuration, while the no-argument overload asks the
     * endpoint provider for the current one.
     */
    @Nullable
    public EnvironmentConfig getEnvironmentConfig(@NonNull BringgEnvironment environment) {
        return environmentStore.getEnvironmentConfig(environment);
    }

    @Nullable
    public ServerConfig getSelectedServerConfig() {
        return endPointConfigProvider.getSelectedServerConfig();
    }

    /**
     * Before login, including during construction, configuration comes from local storage; after
     * login it comes from the provider's current configuration.
     */
    @NonNull
    @Override
    public Configuration getConfiguration() {
        if (!authenticated) {
            return configurationProvider.getConfigFromLocalStorage();
        }

        return configurationProvider.getConfiguration();
    }

    /**
     * Shift state is owned by the shift status updater; the client keeps no copy of its own.
     */
    @Override
    @NonNull
    public Shift getShift() {
        return shiftStatusUpdater.getShift();
    }

    @Override
    public boolean isWaitingForEndShiftResponse() {
        return shiftStatusUpdater.isWaitingForEndShiftResponse();
    }

    @WorkerThread
    @Nullable
    public List<Shift> fetchShiftsHistory() {
        return shiftStatusUpdater.fetchShiftsHistory();
    }

    public List<Achievement> getAchievements() {
        return shiftStatusUpdater.getAchievements();
    }

    @NonNull
    public FloatingInventoryData getFloatingInventoryData() {
        return floatingInventoryData;
    }

    @NonNull
    public AdminMessageRepository getAdminMessageRepository() {
        return adminMessageStorage;
    }

    @NonNull
    public AdminMessageEventListener getAdminMessageEventListener() {
        return adminMessageStorage;
    }

    @NonNull
    public BreakProvider getBreakProvider() {
        return tasksBreaksMemoryStorage;
    }

    @VisibleForTesting
    @NonNull
    public CommentAddressApiProvider getCommentAddressApiProvider() {
        return commentAddressApiProvider;
    }

    @NonNull
    public TaskActionsProvider getTaskActionsProvider() {
        return taskActionsProvider;
    }

    @NonNull
    public InventoryItemActionsProvider getInventoryItemActionsProvider() {
        return inventoryItemActionsProvider;
    }

    @NonNull
    public GeocodeProvider getGeocodeProvider() {
        return this.geocodeProvider;
    }

    /**
     * Read from the current configuration on each call, so it follows configuration changes.
     */
    @NonNull
    public UserStateActionsProvider getUserStateActionsProvider() {
        return getConfiguration().getUserStateActionsProvider();
    }

    @NonNull
    public FloatingInventoryActions getFloatingInventoryActions() {
        return floatingInventoryActions;
    }

    @NonNull
    @Override
    public ETAHomeSender getEtaHomeSender() {
        return etaHomeSender;
    }

    @NonNull
    public ActionSubmitter getActionSubmitter() {
        return actionSubmitter;
    }

    @NonNull
    public TaskActions getTaskActions() {
        return taskActionsExecutor;
    }

    @NonNull
    public CustomerActions getCustomerActions() {
        return customerActions;
    }

    @NonNull
    public WaypointActions getWaypointActions() {
        return waypointActionsExecutor;
    }

    @NonNull
    public ScanActions getScanSupervisor() {
        return scanActions;
    }

    @Override
    @NonNull
    public InventoryActions getInventoryActions() {
        return inventoryActionsExecutor;
    }

    @NonNull
    public NoteActions getWaypointNoteActions() {
        return noteActionsExecutor;
    }

    @NonNull
    public TaskScanActions getTaskScanActions() {
        return taskScansExecutor;
    }

    @NonNull
    public InventoryScanActions getInventoryScanActions() {
        return inventoryScansExecutor;
    }

    @NonNull
    public BreakActions getBreakActions() {
        return breakActionsExecutor;
    }

    /**
     * Wraps the caller's end-shift callback and adds client-side handling for each outcome. Inner
     * class, so it acts on the enclosing client.
     */
    public class ShiftEndCallbackWrapper implements EndShiftCallback {
        /**
         * May be null; each outcome still runs its own client handling.
         */
        @Nullable
        public final EndShiftCallback callback;

        public ShiftEndCallbackWrapper(@Nullable final EndShiftCallback callback) {
            this.callback = callback;
        }

        /**
         * The caller hears success before the local shift teardown runs.
         */
        @Override
        public void onEndShiftSuccess() {
            if (callback != null) {
                callback.onEndShiftSuccess();
            }
            BringgLog.info(LogTag.END_SHIFT, "onEndShiftSuccess response from remote");
            onShiftEnded();
        }

        /**
         * Failures are logged and forwarded; the shift stays on locally.
         */
        @Override
        public void onEndShiftFailure(final int errorType) {
            BringgLog.error(LogTag.END_SHIFT, "end shift request failed (error code = " + errorType + ")");
            if (callback != null) {
                callback.onEndShiftFailure(errorType);
            }
        }

        /**
         * Retry-later stops shift monitors without ending the local shift state, and only then
         * tells the caller.
         */
        @Override
        public void onEndShiftRetryLater() {
            stopShiftDependentMonitors();
            BringgLog.info(LogTag.END_SHIFT, "onEndShiftRetryLater() called");
            if (callback != null) {
                callback.onEndShiftRetryLater();
            }
        }
    }
}
