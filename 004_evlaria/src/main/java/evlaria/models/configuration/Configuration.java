/*
 * Turns one server-sent JSON object into typed settings and sub-configuration objects, which the
 * rest of the app reads through getters. There are two ways to build it. With a non-null JSON
 * object, parseConfigurationData reads each key and falls back to a DEFAULT_ constant or a
 * no-argument sub-config when the key is absent. With null JSON or the no-argument constructor,
 * resetToDefaults fills the same fields from defaults alone. Many getters combine parsed pieces,
 * for example task settings with activity detection or feature flags, and the implemented
 * interfaces are mostly served by delegating to parsed sub-configs. The raw JSON stays in
 * mConfigurationData, which copy and toString reuse.
 */
package evlaria.models.configuration;

import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import evlaria.actions.UserStateActions;
import evlaria.actions.UserStateActionsProvider;
import evlaria.analytics.events.lock_screen.LockScreenEventConfigProvider;
import evlaria.configuration.GeofenceConfig;
import evlaria.configuration.GeofenceConfiguration;
import evlaria.connection.realtime.RealTimeConfig;
import evlaria.gson.util.GsonUtil;
import evlaria.logging.BringgLog;
import evlaria.models.AppConfiguration;
import evlaria.models.BeaconConfig;
import evlaria.models.BringgConfiguration;
import evlaria.models.Home;
import evlaria.models.HomeWifiDetectionConfig;
import evlaria.models.Merchant;
import evlaria.models.ReportHomeOptions;
import evlaria.models.SmartAlertConfig;
import evlaria.models.Task;
import evlaria.models.TaskPriorityEnforcementType;
import evlaria.models.configuration.barcode.BarcodeValidator;
import evlaria.models.configuration.interfaces.GroupInventoryFieldConfig;
import evlaria.models.configuration.interfaces.InventoryFieldConfig;
import evlaria.models.configuration.interfaces.ParkingDetectorConfiguration;
import evlaria.models.configuration.inventory.InventoryRejectionReason;
import evlaria.models.configuration.run.RunConfiguration;
import evlaria.models.configuration.sidemenu.SideMenuCustomEntryConfig;
import evlaria.models.configuration.sidemenu.SideMenuFeatures;
import evlaria.models.configuration.task_cancel.TaskCancelConfig;
import evlaria.models.configuration.task_cancel.TaskCancelType;
import evlaria.models.tasks.SortType;
import evlaria.models.tasks.Waypoint;
import evlaria.providers.ServicePlanProvider;
import evlaria.providers.TaskCancelReasonsProvider;
import evlaria.util.LocationUtil;
import evlaria.util.ext.StringExtensions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves five interfaces. Nearly every interface method forwards to a sub-config built during
 * parsing or reset, such as geofenceConfig, parkingDetectorConfiguration or lockScreenConfig, so
 * those fields must be assigned before any interface call.
 */
public class Configuration implements BringgConfiguration, GroupInventoryFieldConfig, ParkingDetectorConfiguration, LockScreenEventConfigProvider, GeofenceConfiguration {

    private static final String TAG = "Configuration";

    /**
     * Neither constructor sets this field; getGson creates it on first use.
     */
    private Gson gson;

    /**
     * Parsing sets the value from TaskPriorityEnforcementType.getById with 0 as the default id.
     * resetToDefaults and the field initializer set NONE.
     */
    public TaskPriorityEnforcementType getTaskPriorityEnforcementRule() {
        return taskPriorityEnforcementRule;
    }

    /**
     * An inner, non-static class, so it needs an enclosing Configuration instance. It is built
     * only in parseConfigurationData and only when a "payments_configuration" object is present.
     */
    public class PaymentConfiguration {

        private static final String PARAM_KEY_STRIPE_ID = "stripe_api_key";

        public PaymentConfiguration(JSONObject data) {
            // optString renders a JSON null as the text "null", and that case is mapped to an
            // empty key. A missing key also yields "" because optString has no fallback here.
            // Example: {"stripe_api_key": null} gives stripeKey "".
            stripeKey = (JSONObject.NULL.toString().equals(data.optString(PARAM_KEY_STRIPE_ID))) ? "" : data.optString(PARAM_KEY_STRIPE_ID);
        }

        public String stripeKey;
    }

    private static final String PARAM_NAME_MERCHANT = "merchant";
    private static final String PARAM_NAME_TEAMS = "teams";
    private static final String PARAM_NAME_GPS = "GPS";
    private static final String PARAM_NAME_LOCATION_REPORTS = "location_reports";
    private static final String PARAM_NAME_TASK = "task";
    private static final String PARAM_NAME_CANCEL_TASK = "cancel_task";
    public static final String PARAM_NAME_CLUSTER_MODE = "cluster_mode";
    public static final String PARAM_NAME_SIDE_MENU_FEATURES = "side_menu_features";
    private static final String PARAM_NAME_LATEST_VERSION = "latest_version";
    private static final String PARAM_NAME_TRAFFIC_DETECTION = "traffic_detection";
    private static final String PARAM_NAME_STATISTICS = "statistics";
    private static final String PARAM_NAME_REAL_TIME_URL = "realtime_url";
    public static final String PARAM_NAME_CAN_DISPLAY_FLOATING_VIEW = "can_display_floating_view";
    public static final boolean DEFAULT_CAN_DISPLAY_FLOATING_VIEW = false;
    public static final String PARAM_NAME_REAL_TIME_CONFIG = "realtime_config";
    /**
     * This URL is used in three places: resetToDefaults, the null or missing fallback in parsing,
     * and getRealTimeUrl when the field is null.
     */
    public static final String DEFAULT_REALTIME_URL = "https://realtime2-api.company.example";
    private static final String PARAM_NAME_ALLOW_CALLING_CUSTOMER = "allow_calling_customer";
    private static final String PARAM_NAME_NOISE_LEVEL = "irritating_noise_level";
    public static final String PARAM_NAME_DRIVER_APP_COLOR = "driver_app_color";
    private static final String PARAM_NAME_IS_DRIVER_APP_EXPIRED = "driver_app_expired";
    private static final String PARAM_NAME_ENABLE_OCR = "enable_ocr";
    private static final String PARAM_NAME_ALTERNATIVE_FEEDBACK_EMAIL = "alternative_feedback_email_address";
    private static final String PARAM_NAME_FORBID_MESSAGING_WHILE_DRIVING = "forbid_messaging_while_driving";
    private static final String PARAM_NAME_ETA_CONFIG = "eta_config";
    private static final String PARAM_NAME_ENABLE_FUTURE_TASKS = "enable_future_tasks";
    public static final String PARAM_NAME_SAVE_SIGNATURES_TO_PHOTO_LIBRARY = "save_signatures_to_photo_library";
    private static final String PARAM_NAME_BEACON_CONFIG = "beacon_config";
    private static final String PARAM_NAME_AUTOMATIC_NAVIGATION = "automatic_navigation";
    private static final String PARAM_NAME_FAVOR_ADDRESS_FOR_NAVIGATION = "favor_address_when_sending_to_navigation";
    private static final String PARAM_NAME_MERCHANT_MODE = "merchant_mode";
    private static final String PARAM_NAME_BREWING_IMAGE_URL = "brewing_image_url";
    private static final String PARAM_NAME_BARCODE_REGEX = "barcode_regex";
    public static final String PARAM_NAME_TASK_PRIORITY_ENFORCEMENT_RULE = "start_task_by_priority_enforcement_rule";
    public static final String PARAM_NAME_BATCH_ACCEPT_NOTIFICATIONS = "batch_accept_notifications";
    private static final String PARAM_NAME_THIRD_PARTY_API_KEYS = "mobile_api_keys";
    public static final String PARAM_NAME_ALLOW_TO_TAKE_IMAGE_FROM_GALLERY_IN_FORM = "allow_to_take_image_from_gallery_in_form";
    public static final String PARAM_NAME_SHOULD_INVERT_PICKUP_INVENTORY_LIST = "invert_cluster_pickup_inventory_list";
    public static final String PARAM_NAME_ADDRESS_FORMAT = "address_format";
    public static final String DEFAULT_TERMS_AND_CONDITIONS_LINK = "https://company.example/terms-service-driver-app-users/";
    private static final String DEFAULT_PRIVACY_LINK = "https://www.company.example/platform-privacy-policy/";
    private static final String PARAM_NAME_LOGO = "logo";
    public static final String CONFIG = "config";
    /**
     * A value of 0 is stored when "checkin_alert_counter" is missing. The checkout constant below
     * plays the same role for "checkout_alert_counter".
     */
    public static final int DEFAULT_CHECKIN_ALERT_TIMER = 0;
    public static final int DEFAULT_CHECKOUT_ALERT_TIMER = 0;

    /**
     * Both fields are read only in parseConfigurationData, from "checkin_alert_counter" and
     * "checkout_alert_counter". resetToDefaults sets them back to their 0 defaults.
     */
    private int checkInAlertTimer, checkoutAlertTimer;
    private int timeToRemindBeforeTaskStart;
    private boolean waitForAcceptReply;
    /**
     * Integer.MAX_VALUE is the value when "bulk_requests" is absent. The field initializer applies
     * it before any constructor body runs, and resetToDefaults applies it again.
     */
    public static final int DEFAULT_BULK_REQUESTS_MIN = Integer.MAX_VALUE;
    private int minRequestsForBulk = DEFAULT_BULK_REQUESTS_MIN;
    public static final boolean DEFAULT_WAIT_FOR_ACCEPT_REPLY = false;
    public static final boolean DEFAULT_ALLOW_CALL_CUSTOMER = true;
    public static final boolean DEFAULT_ALLOW_TO_TAKE_IMAGE_FROM_GALLERY_IN_FORM = true;
    private static final boolean DEFAULT_SHOULD_INVERT_PICKUP_INVENTORY_LIST = false;
    /**
     * resetToDefaults assigns this, and the last steps of parseConfigurationData assign it too.
     * The five geofence getters call it without a null check.
     */
    @NonNull
    private GeofenceConfig geofenceConfig;
    private boolean allowCallingCustomer;
    /**
     * 300 seconds is 5 minutes for fast polling; the normal default below is 600 seconds, or 10
     * minutes.
     */
    public static final int DEFAULT_FAST_POLLING_FREQUENCY_SECS = 300;
    public static final int DEFAULT_NORMAL_POLLING_FREQUENCY_SECS = 600;
    public static final boolean DEFAULT_IS_AUTO_DISPATCH = false;

    public static final boolean DEFAULT_ALLOW_VIEWING_PRICE = false;
    public static final boolean DEFAULT_ENABLE_ACHIEVEMENTS = false;
    public static final boolean DEFAULT_ENABLE_TEAMS = false;
    public static final boolean DEFAULT_AUTO_DELETE_PHOTOS = true;
    public static final boolean DEFAULT_ALLOW_ENDING_ALL_TASKS_ON_END_SHIFT = true;
    public static final boolean DEFAULT_ALLOW_TASK_REORDER = true;
    public static final boolean DEFAULT_OCR_ENABLED = false;
    public static final boolean DEFAULT_FORBID_MESSAGING_WHILE_DRIVING = false;

    public static final boolean DEFAULT_ENABLE_FUTURE_TASKS = false;
    public static final boolean DEFAULT_SAVE_SIGNATURES_TO_PHOTO_LIBRARY = false;

    public static final boolean DEFAULT_FAVOR_ADDRESS_IN_NAVIGATION = true;
    public static final boolean DEFAULT_BATCH_ACCEPT_NOTIFICATIONS = true;
    private String latestVersion;
    private boolean isAutoDispatch;
    private int pollingFastFrequencySeconds;
    /**
     * Stored as long, but parsing reads it with optInt, so the JSON value is limited to int range
     * and then widened.
     */
    private long pollingNormalFrequencySeconds;
    private long pollingInitialDelaySeconds;
    private long pollingMaxDelaySeconds;
    /**
     * Defaults of 1 and 2 seconds, used when "rest_polling_initial_delay_sec" or
     * "rest_polling_max_delay_sec" is missing.
     */
    private static final long DEFAULT_POLLING_INITIAL_DELAY_SECONDS = 1;
    private static final long DEFAULT_POLLING_MAX_DELAY_SECONDS = 2;
    private static final boolean DEFAULT_ENABLE_DELIVERY_BLOCKS = false;

    public static final boolean DEFAULT_SCAN_CODE_IS_UNIQUE = true;
    public static final boolean DEFAULT_ALLOW_DEPOSITS = false;
    private static final String PARAMS_NAME_ALLOW_DEPOSITS = "allow_driver_deposit";
    private static final String PARAM_NAME_ALLOW_DRIVER_TO_UNLOAD = "allow_driver_unload";
    public static final boolean DEFAULT_ALLOW_DRIVER_TO_UNLOAD = false;
    private static final String PARAM_NAME_MASK_PHONE_NUMBER = "mask_phone_numbers";
    public static final boolean DEFAULT_MASK_PHONE_NUMBER = false;

    public static final String PARAM_NAME_ALLOW_SCAN_ANY = "allow_scan_any";
    public static final boolean DEFAULT_ALLOW_SCAN_ANY = false;

    public static final String PARAM_NAME_ALLOW_EDIT_WAY_POINT = "allow_edit_way_point";
    public static final boolean DEFAULT_ALLOW_EDIT_WAY_POINT = false;

    public static final String PARAM_NAME_SUPPORT_EXTERNAL_SCANNER = "support_external_scanner";
    private static final boolean DEFAULT_SUPPORT_EXTERNAL_SCANNER = false;

    public static final String PARAM_NAME_ALLOW_VIEWING_MAP = "allow_viewing_map";
    public static final boolean DEFAULT_ALLOW_VIEWING_MAP = false;
    private static final String PARAM_NAME_MAP_VIEW_CONFIG = "map_view_config";
    private static final String PARAM_NAME_PRE_SHIFT_ASSIGNMENTS = "pre_shift_assignments";
    private static final String PARAM_NAME_USER_STATE_ACTIONS = "user_state_actions";

    public static final String PARAM_NAME_ROUTE_SELECTION_IS_ALLOWED = "route_selection_is_allowed";
    public static final boolean DEFAULT_ROUTE_SELECTION_IS_ALLOWED = false;

    private static final String PARAM_NAME_DAYS_TO_REVIEW_DRIVER_APP = "days_to_review_driver_app";
    private static final int DEFAULT_TIME_TO_REMIND_BEFORE_TASK_START = 15;
    public static final String PARAM_NAME_TIME_TO_REMIND_BEFORE_START_TASK = "time_to_remind_before_start_task";

    public static final boolean DEFAULT_VOICE_ASSISTANCE_ENABLED = true;
    public static final String PARAM_NAME_VOICE_ASSISTANCE_ENABLED = "voice_assistance_enabled";
    private static final String PARAM_NAME_ACTION_SCRIPTS = "action_scripts";

    /**
     * isAppRatingDisable compares daysToReviewDriverApp with this value. A server value of 0 for
     * "days_to_review_driver_app" therefore turns rating off.
     */
    public static final int NUM_DAYS_FOR_DISABLE = 0;
    public static final int DEFAULT_DAYS_TO_REVIEW_DRIVER_APP = 5;
    public static final int DEFAULT_DIAGNOSE_POLLING_INTERVAL = 0;
    private static final String PARAM_NAME_DIAGNOSE_POLLING_INTERVAL = "diagnostics_configuration_polling_interval";

    public static final String PARAM_NAME_ROUTE_OPTIMIZATION = "route_optimization";
    /**
     * Two mode codes, 0 and 1. Parsing uses 0 when "merchant_mode" is missing.
     */
    public static final int DEFAULT_MERCHANT_MODE = 0, MERCHANT_MODE_RESTAURANT = 1;
    /**
     * Used in resetToDefaults and as the fallback for "time_to_monitor_home_at_shift_start" in
     * parsing.
     */
    public static final long DEFAULT_TIME_TO_MONITOR_HOME_AT_SHIFT_START = 86400000; // 1 day = 24*60*60*1000

    private static final String PARAM_NAME_DYNAMIC_ADD_TASK = "dynamic_add_task";

    /**
     * Filled during parsing from the teams array, or from one fallback home built from the
     * merchant. getHomeList returns this same list object, not a copy, so callers see and share
     * its contents.
     */
    @NonNull
    private final List<Home> homeList = new ArrayList<>();

    private boolean favorAddressOnNavigation;
    private AddressFormat addressFormat;
    public TaskConfig taskConfiguration;
    private LocationUpdateConfiguration locationUpdateConfiguration;
    private LocationReportConfiguration locationReportConfiguration;
    private ActivityDetectionConfig activityDetectionConfig;
    private PaymentConfiguration paymentConfiguration;
    public Merchant merchant;
    private TrafficDetectionConfig trafficDetectionConfig;
    private DynamicAcceptConfig dynamicAcceptConfig;
    public DynamicAddTaskConfig dynamicAddTaskConfig;
    private StatisticsConfiguration statisticsConfig;
    private FeatureFlags featureFlags;
    private boolean isDebug;
    private String realTimeUrl;
    private int irritationLevel;
    private boolean allowViewingPrice;
    private boolean enableAchievements;
    private boolean enableTeams;
    private boolean autoDeletePhotosFromDevice;
    private boolean allowEndingAllTasksOnEndShift;
    private boolean allowTaskReorder;
    private SortType taskOrderingMethod;
    private String theme_color;
    private String logoUrl;
    private boolean isAppExpired;
    private boolean enableOcr;
    private String feedbackEmail;
    private boolean forbidMessagingWhileDriving;
    private boolean enableFutureTasks;
    private ETAConfiguration etaConfiguration;
    private boolean allowDeposits;
    private boolean maskPhoneNumbers;
    private BeaconConfig beaconConfig;
    private int merchantMode;
    private String brewingImageUrl;
    private boolean allowToTakeImageFromGalleryInForm;
    private boolean shouldInvertPickupInventoryList;
    private boolean canDisplayFloatingView;
    private ParkingDetectorConfigurationImpl parkingDetectorConfiguration;

    private ClusterMode clusterMode;
    private boolean allowDriverToUnload;
    /**
     * Only resetToDefaults runs here. mConfigurationData and appConfiguration stay null, so
     * toString falls back to Object's form and copy goes through the defaults path again.
     */
    public Configuration() {
        resetToDefaults();
    }

    @NonNull
    public final Gson getGson() {
        if (gson == null) {
            gson = GsonUtil.getGson();
        }

        return gson;
    }

    public int getDaysToReviewDriverApp() {
        return daysToReviewDriverApp;
    }

    /**
     * Example: daysToReviewDriverApp 0 gives true; the default 5 gives false.
     */
    public boolean isAppRatingDisable() {
        return getDaysToReviewDriverApp() == NUM_DAYS_FOR_DISABLE;
    }

    public boolean getSaveImageToPhotoLibrary() {
        return this.saveImageToPhotoLibrary;
    }

    public static final String DEFAULT_FEEDBACK_EMAIL = "android-feedback@company.example";
    private boolean scanCodeUnique;
    public static final String DEFAULT_THEME_COLOR = "#70A4DE";

    private BreakConfig breakConfig;

    private static final String PARAM_NAME_BREAK_CONFIG = "breaks_configuration";
    public static final String PARAM_NAME_EXTRA_TERMS_AND_CONDITIONS = "extra_terms_and_conditions_url";
    private static final String PARAM_NAME_CUSTOMER_PHONE_NUMBER_TEMPLATE = "customer_phone_number_template";
    private static final String PARAM_NAME_MINUTES_BEFORE_REMINDING_DRIVER_TO_START_TASK = "minutes_before_reminding_driver_to_start_task";
    private static final String PARAM_NAME_MINUTES_BEFORE_DRIVER_CAN_START_TASK = "minutes_before_driver_can_start_task";

    private AutoNavigationMode automaticNavigationMode = AutoNavigationMode.DISABLED;

    private BarcodeRegex barcodeRegex;
    private BarcodeValidator barcodeValidator;


    /**
     * Requires mConfigurationData to be non-null, because every step reads from it directly. The
     * order of steps matters. Merchant, beacon and Wi-Fi configs are read before the fallback home
     * that uses them. Location, task, feature flag and run configs are built before
     * LocationFrequencyConfig, and featureFlags before ForcedAppMigrationConfig. Fields are
     * assigned rather than cleared, and homeList is appended to, so each call adds its parsed
     * homes to any already in the list.
     */
    public void parseConfigurationData() {
        // A JSONException from Merchant is logged and swallowed. merchant then keeps its previous
        // value (null on a new instance), so no merchant-based fallback home is added, and the
        // rest of parsing still runs.
        try {
            JSONObject merchantJson = mConfigurationData.optJSONObject(PARAM_NAME_MERCHANT);
            if (merchantJson != null) {
                merchant = new Merchant(merchantJson);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "failed to parse merchant from config");
            ex.printStackTrace();
        }

        String paramName = PARAM_NAME_GPS;
        JSONObject gpsJson = mConfigurationData.optJSONObject(paramName);
        // The GPS object is passed even when absent (null); most blocks below pick a no-argument
        // constructor in that case instead.
        locationUpdateConfiguration = new LocationUpdateConfiguration(gpsJson);

        // The fallback applies when the key is missing. getNetworkAddressToPing adds a second
        // fallback if the field is ever null.
        networkAddressToPing = mConfigurationData.optString("network_reachability_domain", GOOGLE_PUBLIC_DNS_IP_ADDRESS);

        paramName = PARAM_NAME_LOCATION_REPORTS;
        JSONObject json = mConfigurationData.optJSONObject(paramName);
        if (json != null) {
            locationReportConfiguration = new LocationReportConfiguration(json);
        } else {
            locationReportConfiguration = new LocationReportConfiguration();
        }

        json = mConfigurationData.optJSONObject(PARAM_NAME_TASK);
        if (json != null) {
            taskConfiguration = new TaskConfig(json, getGson());
            // Cancel settings are nested inside the "task" object, not at the top level. Without a
            // "task" object, both task and cancel settings use defaults.
            final JSONObject cancelTaskJson = json.optJSONObject(PARAM_NAME_CANCEL_TASK);
            if (cancelTaskJson == null) {
                taskCancelConfig = new TaskCancelConfig();
            } else {
                taskCancelConfig = new TaskCancelConfig(cancelTaskJson);
            }
        } else {
            taskConfiguration = new TaskConfig();
            taskCancelConfig = new TaskCancelConfig();
        }

        json = mConfigurationData.optJSONObject(PARAM_NAME_SIDE_MENU_FEATURES);
        if (json != null) {
            // Side menu features are mapped by GsonUtil.INSTANCE from the JSON object. The map
            // view and pre-shift blocks further down use getGson on the JSON text instead.
            sideMenuFeatures = GsonUtil.INSTANCE.fromJson(json, SideMenuFeatures.class);
        } else {
            sideMenuFeatures = new SideMenuFeatures();
        }

        json = mConfigurationData.optJSONObject(PARAM_NAME_CLUSTER_MODE);
        if (json != null) {
            clusterMode = new ClusterMode(json);
        } else {
            clusterMode = new ClusterMode();
        }

        json = mConfigurationData.optJSONObject("activity_detection");
        if (json != null) {
            activityDetectionConfig = new ActivityDetectionConfig(json);
        } else {
            activityDetectionConfig = new ActivityDetectionConfig();
        }

        json = mConfigurationData.optJSONObject("payments_configuration");
        // There is no else branch. When "payments_configuration" is absent, paymentConfiguration
        // keeps its prior value (null on a new instance), so getPaymentConfig may return null.
        if (json != null) {
            paymentConfiguration = new PaymentConfiguration(json);
        }

		json = mConfigurationData.optJSONObject(PARAM_NAME_TRAFFIC_DETECTION);
        if (json != null) {
            trafficDetectionConfig = new TrafficDetectionConfig(json);
        } else {
            trafficDetectionConfig = new TrafficDetectionConfig();
        }

        json = mConfigurationData.optJSONObject(PARAM_NAME_STATISTICS);
        if (json != null) {
            statisticsConfig = new StatisticsConfiguration(json);
        } else {
            statisticsConfig = new StatisticsConfiguration();
        }

		json = mConfigurationData.optJSONObject(PARAM_NAME_ETA_CONFIG);
        if (json != null) {
            etaConfiguration = new ETAConfiguration(json);
        } else {
            etaConfiguration = new ETAConfiguration();
        }

	    json = mConfigurationData.optJSONObject(PARAM_NAME_BEACON_CONFIG);
        if (json != null) {
            beaconConfig = new BeaconConfig(json);
        } else {
            beaconConfig = new BeaconConfig();
        }

        json = mConfigurationData.optJSONObject("wifi_detection_config");
        // The Wi-Fi detection config is built even from a null object, because the fallback home
        // below needs it alongside beaconConfig.
        homeWifiDetectionConfig = new HomeWifiDetectionConfig(json);

        // TeamsConfig receives the "teams" array, which may be null. Its homes are appended to
        // homeList.
        final TeamsConfig teams = new TeamsConfig(mConfigurationData.optJSONArray(PARAM_NAME_TEAMS));
        homeList.addAll(teams.getHomes());

        // Runs only if the teams yield no homes and a merchant was parsed. The single fallback
        // home gets id 0, the merchant's lat, lng and polygons, and the already parsed beacon and
        // Wi-Fi configs. getTeamIds then reports {0}.
        if (this.homeList.isEmpty() && merchant != null) {
			this.homeList.add(new Home(0, merchant.getLat(), merchant.getLng(), merchant.getPolygonList(), beaconConfig, homeWifiDetectionConfig));
        }

        json = mConfigurationData.optJSONObject(PARAM_NAME_ROUTE_OPTIMIZATION);
        if (json != null) {
            routeOptimizationConfig = new RouteOptimizationConfig(json);
        } else {
            routeOptimizationConfig = new RouteOptimizationConfig();
        }

        json = mConfigurationData.optJSONObject(PARAM_NAME_REAL_TIME_CONFIG);
        if (json != null) {
            realTimeConfig = new RealTimeConfig(json);
        } else {
            realTimeConfig = new RealTimeConfig();
        }

        json = mConfigurationData.optJSONObject(PARAM_NAME_BREAK_CONFIG);
        if (json != null) {
            breakConfig = new BreakConfig(json);
        } else {
            breakConfig = new BreakConfig();
        }

        json = mConfigurationData.optJSONObject(PARAM_NAME_BARCODE_REGEX);
        // barcodeRegex is set only when the key is present. BarcodeValidator is always rebuilt
        // from it, possibly with null, and isBarcodeValidationRequired tests this same field.
        if (json != null) {
            barcodeRegex = new BarcodeRegex(json);
        }
        barcodeValidator = new BarcodeValidator(barcodeRegex);

        json = mConfigurationData.optJSONObject(PARAM_NAME_THIRD_PARTY_API_KEYS);
        if (json != null) {
            apiKeyConfig = new ApiKeyConfig(json);
        } else {
            apiKeyConfig = new ApiKeyConfig();
        }

        // SmartAlertConfig receives the object even when it is null. getSmartAlertConfig also
        // rebuilds it from null if the public field is cleared later.
        smartAlertConfig = new SmartAlertConfig(mConfigurationData.optJSONObject("smart_alert_config"));
        timeToMonitorHomeAtShiftStart = mConfigurationData.optLong("time_to_monitor_home_at_shift_start", DEFAULT_TIME_TO_MONITOR_HOME_AT_SHIFT_START);

        // ConfigurationParser reads the whole JSON for dynamic accept settings. Dynamic add-task
        // settings come from the "dynamic_add_task" array, which may be null.
        dynamicAcceptConfig = ConfigurationParser.INSTANCE.parseDynamicAcceptConfig(mConfigurationData);
        dynamicAddTaskConfig = new DynamicAddTaskConfig(mConfigurationData.optJSONArray(PARAM_NAME_DYNAMIC_ADD_TASK));
        checkInAlertTimer = mConfigurationData.optInt("checkin_alert_counter", DEFAULT_CHECKIN_ALERT_TIMER);
        checkoutAlertTimer = mConfigurationData.optInt("checkout_alert_counter", DEFAULT_CHECKOUT_ALERT_TIMER);
        // Three cases. A JSON null (text "null") gives the default. A missing key also gives the
        // default through optString's fallback. Any other string is kept. Example:
        // {"realtime_url": null} gives DEFAULT_REALTIME_URL.
        realTimeUrl = (JSONObject.NULL.toString().equals(mConfigurationData.optString(PARAM_NAME_REAL_TIME_URL))) ? DEFAULT_REALTIME_URL : mConfigurationData.optString(PARAM_NAME_REAL_TIME_URL, DEFAULT_REALTIME_URL);
        minRequestsForBulk = mConfigurationData.optInt("bulk_requests", DEFAULT_BULK_REQUESTS_MIN);
        // optString without a fallback gives "" for a missing key, which keeps
        // getForceUpgradeVersion non-null.
        forceUpgradeVersion = mConfigurationData.optString("force_upgrade_version_string");
        timeToRemindBeforeTaskStart = mConfigurationData.optInt(PARAM_NAME_TIME_TO_REMIND_BEFORE_START_TASK, DEFAULT_TIME_TO_REMIND_BEFORE_TASK_START);
        pollingFastFrequencySeconds = mConfigurationData.optInt("rest_polling_fast_frequency", DEFAULT_FAST_POLLING_FREQUENCY_SECS);
        pollingNormalFrequencySeconds = mConfigurationData.optInt("rest_polling_normal_frequency", DEFAULT_NORMAL_POLLING_FREQUENCY_SECS);
        pollingInitialDelaySeconds = mConfigurationData.optLong("rest_polling_initial_delay_sec", DEFAULT_POLLING_INITIAL_DELAY_SECONDS);
        pollingMaxDelaySeconds = mConfigurationData.optLong("rest_polling_max_delay_sec", DEFAULT_POLLING_MAX_DELAY_SECONDS);
        isAutoDispatch = mConfigurationData.optBoolean("auto_dispatch", DEFAULT_IS_AUTO_DISPATCH);
        // An absent key becomes id 0, which getById maps to a TaskPriorityEnforcementType.
        taskPriorityEnforcementRule = TaskPriorityEnforcementType.getById(mConfigurationData.optInt(PARAM_NAME_TASK_PRIORITY_ENFORCEMENT_RULE, 0));
        waitForAcceptReply = mConfigurationData.optBoolean("force_sync_accept_reply", DEFAULT_WAIT_FOR_ACCEPT_REPLY);
        allowCallingCustomer = mConfigurationData.optBoolean(PARAM_NAME_ALLOW_CALLING_CUSTOMER, DEFAULT_ALLOW_CALL_CUSTOMER);
        allowViewingPrice = mConfigurationData.optBoolean("allow_viewing_price", DEFAULT_ALLOW_VIEWING_PRICE);
        enableAchievements = mConfigurationData.optBoolean("enable_achievements", DEFAULT_ENABLE_ACHIEVEMENTS);
        enableTeams = mConfigurationData.optBoolean("enable_teams", DEFAULT_ENABLE_TEAMS);
        irritationLevel = mConfigurationData.optInt(PARAM_NAME_NOISE_LEVEL, 0);
        autoDeletePhotosFromDevice = mConfigurationData.optBoolean("auto_delete_photos_from_device", DEFAULT_AUTO_DELETE_PHOTOS);
        allowTaskReorder = mConfigurationData.optBoolean("allow_task_reorder", DEFAULT_ALLOW_TASK_REORDER);
        allowEndingAllTasksOnEndShift = mConfigurationData.optBoolean("allow_ending_all_tasks_on_end_shift", DEFAULT_ALLOW_ENDING_ALL_TASKS_ON_END_SHIFT);
        // When "task_ordering_method" is missing, the default sort type is passed back through
        // getById by its own id, so the result equals SortType.DEFAULT_SORT_TYPE.
        taskOrderingMethod = SortType.getById(mConfigurationData.optInt("task_ordering_method", SortType.DEFAULT_SORT_TYPE.getId()));
        // latestVersion is set only when the key exists. A missing key leaves it null.
        if (mConfigurationData.has(PARAM_NAME_LATEST_VERSION)) {
            latestVersion = JSONObject.NULL.toString().equals(mConfigurationData.optString(PARAM_NAME_LATEST_VERSION)) ? null : mConfigurationData.optString(PARAM_NAME_LATEST_VERSION);
        } else {
            latestVersion = null;
        }
        isDebug = mConfigurationData.optBoolean("debug", false);
        // FeatureFlags receives a null object when "feature_flags" is absent, the same input
        // resetToDefaults uses. Later steps and many getters read this field.
        featureFlags = new FeatureFlags(mConfigurationData.optJSONObject("feature_flags"));
        scanCodeUnique = mConfigurationData.optBoolean("scan_code_unique", DEFAULT_SCAN_CODE_IS_UNIQUE);
        enableDeliveryBlocks = mConfigurationData.optBoolean("enable_delivery_blocks", DEFAULT_ENABLE_DELIVERY_BLOCKS);
        // Same null-or-missing rule as realTimeUrl: a JSON null or a missing key gives
        // DEFAULT_THEME_COLOR.
        theme_color = (JSONObject.NULL.toString().equals(mConfigurationData.optString(PARAM_NAME_DRIVER_APP_COLOR))) ? DEFAULT_THEME_COLOR : mConfigurationData.optString(PARAM_NAME_DRIVER_APP_COLOR, DEFAULT_THEME_COLOR);
        // With no fallback, a missing "logo" key yields "" rather than null.
        logoUrl = mConfigurationData.optString(PARAM_NAME_LOGO);
        isAppExpired = mConfigurationData.optBoolean(PARAM_NAME_IS_DRIVER_APP_EXPIRED, false);
        enableOcr = mConfigurationData.optBoolean(PARAM_NAME_ENABLE_OCR, DEFAULT_OCR_ENABLED);
        // A JSON null or a missing key gives DEFAULT_FEEDBACK_EMAIL; any other string is kept.
        feedbackEmail = (JSONObject.NULL.toString().equals(mConfigurationData.optString(PARAM_NAME_ALTERNATIVE_FEEDBACK_EMAIL))) ? DEFAULT_FEEDBACK_EMAIL : mConfigurationData.optString(PARAM_NAME_ALTERNATIVE_FEEDBACK_EMAIL, DEFAULT_FEEDBACK_EMAIL);
        forbidMessagingWhileDriving = mConfigurationData.optBoolean(PARAM_NAME_FORBID_MESSAGING_WHILE_DRIVING, DEFAULT_FORBID_MESSAGING_WHILE_DRIVING);
        enableFutureTasks = mConfigurationData.optBoolean(PARAM_NAME_ENABLE_FUTURE_TASKS, DEFAULT_ENABLE_FUTURE_TASKS);

        allowDriverToUnload = this.mConfigurationData.optBoolean(PARAM_NAME_ALLOW_DRIVER_TO_UNLOAD, DEFAULT_ALLOW_DRIVER_TO_UNLOAD);
        saveImageToPhotoLibrary = this.mConfigurationData.optBoolean(PARAM_NAME_SAVE_SIGNATURES_TO_PHOTO_LIBRARY, DEFAULT_SAVE_SIGNATURES_TO_PHOTO_LIBRARY);
        allowDeposits = mConfigurationData.optBoolean(PARAMS_NAME_ALLOW_DEPOSITS, DEFAULT_ALLOW_DEPOSITS);
        favorAddressOnNavigation = mConfigurationData.optBoolean(PARAM_NAME_FAVOR_ADDRESS_FOR_NAVIGATION, DEFAULT_FAVOR_ADDRESS_IN_NAVIGATION);
        maskPhoneNumbers = mConfigurationData.optBoolean(PARAM_NAME_MASK_PHONE_NUMBER, DEFAULT_MASK_PHONE_NUMBER);
        addressFormat = new AddressFormat(mConfigurationData.optJSONObject(PARAM_NAME_ADDRESS_FORMAT));
        diagnoseStatusPollingIntervalMinutes = mConfigurationData.optInt(PARAM_NAME_DIAGNOSE_POLLING_INTERVAL, DEFAULT_DIAGNOSE_POLLING_INTERVAL);
        merchantMode = mConfigurationData.optInt(PARAM_NAME_MERCHANT_MODE, DEFAULT_MERCHANT_MODE);
        // Unlike theme color, a JSON null here becomes "", and a missing key also yields "".
        brewingImageUrl = (JSONObject.NULL.toString().equals(mConfigurationData.optString(PARAM_NAME_BREWING_IMAGE_URL))) ? "" : mConfigurationData.optString(PARAM_NAME_BREWING_IMAGE_URL);
        allowScanAny = mConfigurationData.optBoolean(PARAM_NAME_ALLOW_SCAN_ANY, DEFAULT_ALLOW_SCAN_ANY);
        supportExternalScanner = mConfigurationData.optBoolean(PARAM_NAME_SUPPORT_EXTERNAL_SCANNER, DEFAULT_SUPPORT_EXTERNAL_SCANNER);
        allowEditWayPoint = mConfigurationData.optBoolean(PARAM_NAME_ALLOW_EDIT_WAY_POINT, DEFAULT_ALLOW_EDIT_WAY_POINT);
        allowViewingMap = mConfigurationData.optBoolean(PARAM_NAME_ALLOW_VIEWING_MAP, DEFAULT_ALLOW_VIEWING_MAP);
        routeSelectionIsAllowed = mConfigurationData.optBoolean(PARAM_NAME_ROUTE_SELECTION_IS_ALLOWED, DEFAULT_ROUTE_SELECTION_IS_ALLOWED);

        // Only a missing key takes the default link. A JSON null is kept as whatever text
        // optString returns.
        termsAndConditionsLink = mConfigurationData.optString(PARAM_NAME_EXTRA_TERMS_AND_CONDITIONS, DEFAULT_TERMS_AND_CONDITIONS_LINK);
        // A missing key yields "", so the @Nullable getter returns null only when this method has
        // not run, for example after resetToDefaults.
        customerPhoneNumberTemplate = mConfigurationData.optString(PARAM_NAME_CUSTOMER_PHONE_NUMBER_TEMPLATE);
        // Both minute settings default to -1 when absent.
        minutesBeforeRemindingDriverToStartTask = mConfigurationData.optInt(PARAM_NAME_MINUTES_BEFORE_REMINDING_DRIVER_TO_START_TASK, DEFAULT_PARAM_MINUTES_BEFORE_REMINDING_DRIVER_TO_START_TASK);
        minutesBeforeDriverCanStartTask = mConfigurationData.optInt(PARAM_NAME_MINUTES_BEFORE_DRIVER_CAN_START_TASK, DEFAULT_PARAM_MINUTES_BEFORE_DRIVER_CAN_START_TASK);
        // chatConfig and floatingInventoryConfig are final instances that are updated in place,
        // not replaced. resetToDefaults does not touch them.
        chatConfig.parse(mConfigurationData);
        this.floatingInventoryConfig.onConfigurationChanged(mConfigurationData);
        daysToReviewDriverApp = mConfigurationData.optInt(PARAM_NAME_DAYS_TO_REVIEW_DRIVER_APP, DEFAULT_DAYS_TO_REVIEW_DRIVER_APP);
        // An absent key maps through getById(DEFAULT_AUTOMATIC_NAVIGATION), which is id 0.
        automaticNavigationMode = AutoNavigationMode.getById(mConfigurationData.optInt(PARAM_NAME_AUTOMATIC_NAVIGATION, DEFAULT_AUTOMATIC_NAVIGATION));
        activityConfig = new ActivityConfig(mConfigurationData);
        enableAlternativeTranslations = mConfigurationData.optBoolean(PARAM_NAME_ALTERNATIVE_TRANSLATIONS, DEFAULT_ALTERNATIVE_TRANSLATIONS_ENABLED);
        displayHistoryConfig = new DisplayHistoryConfig(mConfigurationData);
        // Seconds are converted to milliseconds with int multiplication before widening to long.
        // Example: 30 gives 30000. A missing key gives 0. Values above 2147483 seconds overflow
        // int before the assignment.
        maxCarBTConnectionTimeDiffMs = mConfigurationData.optInt(PARAM_NAME_MAX_VALID_CAR_BT_DELAY_SECONDS) * 1000;
        adHocScanningConfig = new AdHocScanningConfig(mConfigurationData);
        // The int read here is treated as a set of report flags by AnalyticsReportingMode. When
        // absent, it takes AnalyticsReportingMode.ReportType.DEFAULT.
        analyticsReportingMode = new AnalyticsReportingMode(mConfigurationData.optInt(PARAM_NAME_SMART_ALERT_ANALYTICS_REPORT, DEFAULT_SMART_ALERT_ANALYTICS_REPORT_FLAGS));
        allowToTakeImageFromGalleryInForm = mConfigurationData.optBoolean(PARAM_NAME_ALLOW_TO_TAKE_IMAGE_FROM_GALLERY_IN_FORM, DEFAULT_ALLOW_TO_TAKE_IMAGE_FROM_GALLERY_IN_FORM);

        // Both inventory field configs read the whole JSON. The group config backs the three
        // GroupInventoryFieldConfig overrides.
        inventoryFieldConfig = new InventoryFieldConfigImpl(mConfigurationData);
        groupInventoryFieldConfig = new GroupInventoryFieldConfigImpl(mConfigurationData);

        canDisplayFloatingView = mConfigurationData.optBoolean(PARAM_NAME_CAN_DISPLAY_FLOATING_VIEW, DEFAULT_CAN_DISPLAY_FLOATING_VIEW);

        shouldInvertPickupInventoryList = mConfigurationData.optBoolean(
                PARAM_NAME_SHOULD_INVERT_PICKUP_INVENTORY_LIST,
                DEFAULT_SHOULD_INVERT_PICKUP_INVENTORY_LIST
        );
        // Backs the ParkingDetectorConfiguration overrides. It is also updated by the two
        // activity-interval methods.
        parkingDetectorConfiguration = new ParkingDetectorConfigurationImpl(mConfigurationData);

        json = mConfigurationData.optJSONObject(PARAM_NAME_MAP_VIEW_CONFIG);
        if (json != null) {
            // Gson maps the object's JSON text onto MapViewConfig. An absent key gives a default
            // instance, so getMapViewConfig is non-null after parsing.
            mapViewConfig = getGson().fromJson(json.toString(), MapViewConfig.class);
        } else {
            mapViewConfig = new MapViewConfig();
        }

        json = mConfigurationData.optJSONObject(Configuration.PARAM_NAME_PRE_SHIFT_ASSIGNMENTS);
        if (json != null) {
            preShiftAssignmentsConfig = getGson().fromJson(json.toString(), PreShiftAssignmentsConfig.class);
        } else {
            preShiftAssignmentsConfig = new PreShiftAssignmentsConfig();
        }

        isVoiceAssistanceEnabled = mConfigurationData.optBoolean(PARAM_NAME_VOICE_ASSISTANCE_ENABLED, DEFAULT_VOICE_ASSISTANCE_ENABLED);
        lockScreenConfig = new LockScreenConfig(mConfigurationData);

        final JSONArray userStateActionsJson = mConfigurationData.optJSONArray(PARAM_NAME_USER_STATE_ACTIONS);
        // An absent "user_state_actions" array gives an empty-argument UserStateActions, matching
        // resetToDefaults.
        if (userStateActionsJson == null) {
            userStateActionsProvider = new UserStateActions();
        } else {
            userStateActionsProvider = new UserStateActions(userStateActionsJson);
        }

        this.scriptConfig = new ScriptConfig(mConfigurationData.optJSONArray(PARAM_NAME_ACTION_SCRIPTS));
        // Run configurations must exist before the next step. LocationFrequencyConfig takes this
        // instance plus the location, task, feature flag and run configs parsed above.
        runConfigurations = ConfigurationParser.INSTANCE.parseRunConfigurations(mConfigurationData);
        locationFrequencyConfig = new LocationFrequencyConfig(this, locationUpdateConfiguration, locationReportConfiguration, taskConfiguration, featureFlags, runConfigurations);
        rapidSosConfig = new RapidSosConfig(mConfigurationData.optJSONObject("rapid_sos"));
        // Stored as a bit mask. isDriverAllowedToReportHomeFromSettings tests one flag of it.
        allowDriverToReportHome = mConfigurationData.optInt(PARAM_NAME_ALLOW_DRIVER_TO_REPORT_HOME, DEFAULT_ALLOW_DRIVER_TO_REPORT_HOME);

        scanConfig = new ScanConfig(mConfigurationData);
        takeOwnershipConfig = new TakeOwnershipConfig(mConfigurationData);
        // geofenceConfig is built from the whole JSON near the end, and the @NonNull geofence
        // getters delegate to it.
        geofenceConfig = new GeofenceConfig(mConfigurationData);
        // Reads getFeatureFlags, so it depends on featureFlags having been assigned earlier in
        // this method.
        forcedAppMigrationConfig = new ForcedAppMigrationConfig(mConfigurationData, getFeatureFlags());
    }

    public boolean isAllowToTakeImageFromGalleryInForm() {
        return allowToTakeImageFromGalleryInForm;
    }

    public boolean isNeedDisplayHistoryShifts() {
        return displayHistoryConfig.needDisplayHistoryShifts;
    }

    public boolean isNeedDisplayHistoryOrders() {
        return displayHistoryConfig.needDisplayHistoryOrders;
    }

    public boolean isNeedDisplayHistory() {
        // True when any one of the three history kinds (orders, shifts, payments) is enabled.
        return displayHistoryConfig.needDisplayHistoryOrders || displayHistoryConfig.needDisplayHistoryShifts || displayHistoryConfig.needDisplayHistoryPayments;
    }

    public boolean isNeedDisplayHistoryPayments() {
        return displayHistoryConfig.needDisplayHistoryPayments;
    }

    @NonNull
    public ApiKeyConfig getApiKeyConfig() {
        return apiKeyConfig;
    }

    /**
     * Null when the key is missing or holds JSON null, and after the no-argument constructor.
     */
    public @Nullable
    String getLatestVersion() {
        return latestVersion;
    }

    public long getTimeToMonitorHomeAtShiftStart() {
        return timeToMonitorHomeAtShiftStart;
    }

    public int getIrritationLevel() {
        return irritationLevel;
    }

    public AutoNavigationMode getAutomaticNavigationMode() {
        return automaticNavigationMode;
    }

    @Override
    @Nullable
    public Merchant getMerchant() {
        return merchant;
    }

    public String getThemeColor() {
        return theme_color;
    }

    public TrafficDetectionConfig getTrafficDetectionConfig() {
        return trafficDetectionConfig;
    }

    public DynamicAcceptConfig getDynamicAcceptConfig() {
        return dynamicAcceptConfig;
    }

    public DynamicAddTaskConfig getDynamicAddTaskConfig() {
        return dynamicAddTaskConfig;
    }

    public boolean shouldAllowViewingPrice() {
        return allowViewingPrice;
    }

    public boolean isEnableAchievements() {
        return enableAchievements;
    }

    public boolean isAutoDeletePhotosFromDevice() {
        return autoDeletePhotosFromDevice;
    }

    public boolean isAllowTaskReorder() {
        return allowTaskReorder;
    }

    public boolean isAllowEndingAllTasksOnEndShift() {
        return allowEndingAllTasksOnEndShift;
    }

    public boolean isHomeMapEnabled() {
        FeatureFlags featureFlags = getFeatureFlags();
        // Missing feature flags count as disabled.
        return featureFlags != null && featureFlags.isHomeMapEnabled();
    }

    public List<SideMenuCustomEntryConfig> getSideMenuCustomEntries() {
        return sideMenuFeatures.getCustomEntries();
    }

    public boolean isEnableTeams() {
        return enableTeams;
    }

    public SortType getTaskOrderingMethod() {
        return taskOrderingMethod;
    }

    public boolean isEtaToHomeEnabled() {
        // False when the ETA config is null; after parsing or reset it is always built.
        return etaConfiguration != null && etaConfiguration.isEtaToHomeEnabled();
    }

    @Override
    public @NonNull
    List<Home> getHomeList() {
        // Returns the live list, so changes by callers affect later reads such as hasBeaconEnabled
        // and getTeamIds.
        return this.homeList;
    }

    public int getMinutesBeforeDriverCanStartTask() {
        return minutesBeforeDriverCanStartTask;
    }

    /**
     * Returns the first home that is non-null and whose lat and lng both pass
     * LocationUtil.isValidCoordinate, in list order. It returns null for an empty list or when no
     * home qualifies.
     */
    public @Nullable
    Home getHomeWithValidLocation() {
        final List<Home> homeList = getHomeList();
        if (homeList.isEmpty()) {
            return null;
        }

        for (final Home home : homeList) {
            if (home == null) {
                continue;
            }

            if (!LocationUtil.isValidCoordinate(home.getLat()) || !LocationUtil.isValidCoordinate(home.getLng())) {
                continue;
            }

            return home;
        }

        return null;
    }

    public int getMerchantMode() {
        return merchantMode;
    }

    public ActivityDetectionConfig getActivityDetectionConfig() {
        return activityDetectionConfig;
    }

    @Override
    public boolean allowActivityBasedAutoCheckin() {
        // Needs both a non-zero activity automation type and auto check-in enabled in the task
        // config. If either is missing, it returns false.
        return activityDetectionConfig != null && activityDetectionConfig.automationType != 0 && taskConfiguration.shouldAutoCheckIn();
    }

    @Override
    public boolean allowActivityBasedAutoCheckout() {
        return activityDetectionConfig != null && activityDetectionConfig.automationType != 0 && taskConfiguration.shouldAutoCheckout();
    }

    public boolean getShowShareLocation() {
        return taskConfiguration != null && taskConfiguration.shareLocation;
    }

    public boolean getStartOnAccept() {
        return taskConfiguration != null && taskConfiguration.startOnAccept;
    }

    public boolean getAllowReject() {
        return taskConfiguration != null && taskConfiguration.driverCanReject;
    }

    public boolean getAllowActionNotNow() {
        return taskConfiguration != null && taskConfiguration.driverCanActionNotNow;
    }

    public boolean isWaitForAcceptReply() {
        // True if any of three hold: the server forces a sync accept reply, grab mode is enabled,
        // or auto dispatch is on. Example: waitForAcceptReply false, grab disabled, auto dispatch
        // true gives true.
        return waitForAcceptReply || (taskConfiguration.grabMode != null && taskConfiguration.grabMode.enabled) || isAutoDispatch;
    }

    public boolean allowCallCustomer() {
        return allowCallingCustomer;
    }

    public boolean maskPhoneNumbers() {
        return maskPhoneNumbers;
    }

    public boolean shouldSuggestStart() {
        // The auto-start codes are split across three getters: 2 here, 1 in isRouteMode, and 3 in
        // shouldSilentReportOnStart.
        return taskConfiguration != null && taskConfiguration.getAutoStart() == 2;
    }

    public boolean isRouteMode() {
        return taskConfiguration != null && taskConfiguration.getAutoStart() == 1;
    }

    public boolean isGrabMode() {
        return taskConfiguration.grabMode != null && taskConfiguration.grabMode.enabled;
    }

    public int getGrabAlertType() {
        // Returns 0 when the task config has no grab mode.
        return taskConfiguration.grabMode != null ? taskConfiguration.grabMode.alertType : 0;
    }

    public int getTimeToRemindBeforeTaskStart() {
        return timeToRemindBeforeTaskStart;
    }

    @NonNull
    public Collection<TaskActionItem> getTaskActions() {
        // With no task config, an empty-argument ModelConfigurations supplies the actions. The
        // three model-config getters below use the same fallback.
        return taskConfiguration != null ?
                taskConfiguration.getModelConfigurations().getActions() :
                new ModelConfigurations().getActions();
    }

    public LongSparseArray<TagModelConfig> getTagActionsConfig() {
        return taskConfiguration != null ?
                taskConfiguration.getModelConfigurations().getTagModelConfigs() :
                new ModelConfigurations().getTagModelConfigs();
    }

    public LongSparseArray<TaskModelConfig> getTaskActionsConfig() {
        return taskConfiguration != null ? taskConfiguration.getModelConfigurations().getTaskModelConfigs() : new ModelConfigurations().getTaskModelConfigs();
    }

    public LongSparseArray<InventoryModelConfig> getInventoryActionsConfig() {
        return taskConfiguration != null ? taskConfiguration.getModelConfigurations().getInventoryModelConfigs() : new ModelConfigurations().getInventoryModelConfigs();
    }

    public PaymentConfiguration getPaymentConfig() {
        return paymentConfiguration;
    }

    public StatisticsConfiguration getStatisticsConfig() {
        return statisticsConfig;
    }

    @Override
    public int getHomeCheckInRadius() {
        // The five geofence overrides below all forward to geofenceConfig without a null check.
        return geofenceConfig.getHomeCheckInRadius();
    }

    @Override
    public int getHomeCheckoutRadius() {
        return geofenceConfig.getHomeCheckoutRadius();
    }

    @Override
    public int getCheckInGeofenceRadius() {
        return geofenceConfig.getCheckInGeofenceRadius();
    }

    @Override
    public int getCheckoutGeofenceRadius() {
        return geofenceConfig.getCheckoutGeofenceRadius();
    }

    @Override
    public boolean useSmartAlerts() {
        return geofenceConfig.useSmartAlerts();
    }

    public int getAutoCheckInType() {
        return taskConfiguration.getAutoCheckInType();
    }

    @Override
    public boolean shouldAutoCheckIn() {
        return taskConfiguration.shouldAutoCheckIn();
    }

    public boolean shouldReportGeofenceHandledTimeWhenCheckInIsDoneByUser() {
        // The feature flag must be on, and at least one check-in automation (auto, alert or silent
        // report) must be configured. Example: flag on, only silent check-in reporting gives true.
        return
                getFeatureFlags().shouldReportGeofenceHandledTimeWhenCheckInIsDoneByUser()
                        && (
                        shouldAutoCheckIn() || shouldAlertOnCheckIn() || shouldSilentReportOnCheckIn()
                );
    }

    public boolean shouldReportGeofenceHandledTimeWhenCheckOutIsDoneByUser() {
        // Same rule for check-out: the flag plus at least one of auto check-out, alert or silent
        // report.
        return
                getFeatureFlags().shouldReportGeofenceHandledTimeWhenCheckOutIsDoneByUser()
                        && (
                        shouldAutoCheckout() || shouldAlertOnCheckout() || shouldSilentReportOnCheckout()
                );
    }

    public int getAutoStartType() {
        return taskConfiguration.getAutoStart();
    }

    public int getAutoCheckoutType() {
        return taskConfiguration.getAutoCheckoutType();
    }

    @Override
    public boolean shouldAutoCheckout() {
        return taskConfiguration.shouldAutoCheckout();
    }

    public boolean shouldAlertOnCheckIn() {
        return taskConfiguration.shouldAlertOnCheckIn();
    }

    public boolean shouldAlertOnCheckout() {
        return taskConfiguration.shouldAlertOnCheckout();
    }

    public boolean shouldSilentReportOnCheckIn() {
        return taskConfiguration != null && taskConfiguration.shouldSilentReportOnCheckIn();
    }

    public boolean shouldSilentReportOnCheckout() {
        return taskConfiguration != null && taskConfiguration.shouldSilentReportOnCheckout();
    }

    public boolean shouldSilentReportOnStart() {
        return taskConfiguration != null && taskConfiguration.getAutoStart() == 3;
    }

    @Override
    public boolean shouldReportSmartAlertSteps() {
        // Returns false if flags are missing or step reporting is off. Otherwise it returns true
        // if all steps are requested, or if check-in and check-out share the same mode (both auto,
        // both alert, or both silent). Example: auto check-in with alert check-out and no
        // all-steps flag gives false.
        if (getFeatureFlags() == null || !getFeatureFlags().shouldReportSmartAlertSteps()) {
            return false;
        }
        return
                getFeatureFlags().shouldReportAllSmartAlertSteps()
                        || (shouldAutoCheckIn() && shouldAutoCheckout())
                        || (shouldAlertOnCheckIn() && shouldAlertOnCheckout())
                        || (shouldSilentReportOnCheckout() && shouldSilentReportOnCheckIn());
    }

    public boolean isDriverForbiddenConfigureNeedToLeaveAlerts() {
        return getFeatureFlags() != null && getFeatureFlags().forbidDriverConfigureNeedToLeaveAlerts();
    }

    public boolean isEnableMobileToBlockEndRun() {
        return getFeatureFlags() != null && getFeatureFlags().isEnableMobileToBlockEndRun();
    }

    public boolean isEnableAlraVioRequest() {
        return getFeatureFlags() != null && getFeatureFlags().isEnableAlraVioRequest();
    }

    public boolean isEnablePollingAlraVioRequest() {
        return getFeatureFlags() != null && getFeatureFlags().isEnablePollingAlraVioRequest();
    }

    public boolean needReportMobileDiagnostics() {
        // A null flags object counts as 0, and only the value 1 means report.
        return (getFeatureFlags() == null ? 0 : getFeatureFlags().getReportMobileDiagnostics()) == 1;
    }

    public boolean allowGettingPendingTasksData() {
        return getFeatureFlags() != null && getFeatureFlags().allowGettingPendingTasksData();
    }

    public boolean forceCurrentWayPointProgress() {
        // Returns true when there is no task config, unlike forceUpdateEarlierWayPoints below,
        // which returns false in that case.
        return taskConfiguration == null || taskConfiguration.forceCurrentWayPointProgress;
    }

    public boolean forceUpdateEarlierWayPoints() {
        return taskConfiguration != null && taskConfiguration.forceUpdateEarlierWayPoints;
    }

    public int getCheckoutDisableRadius() {
        // Without a task config, the TaskConfig default radius constant in meters applies.
        return taskConfiguration != null ? taskConfiguration.autoCheckoutDisableRadius : TaskConfig.DEFAULT_AUTO_CHECKOUT_DISABLE_RADIUS_METERS;
    }

    public boolean useBluetoothStateMonitoring() {
        return featureFlags != null && featureFlags.useBluetoothStateMonitoring();
    }

    @Override
    public boolean useChargerStateMonitoring() {
        return getFeatureFlags() != null && getFeatureFlags().useChargerStateMonitoring();
    }

    public Collection<String> getDynamicTaskLayoutConfig() {
        // Falls back to the field list of a default TaskConfig when the task config is null.
        return taskConfiguration != null ? taskConfiguration.dynamicTaskListConfig.getFields() : new TaskConfig().dynamicTaskListConfig.getFields();
    }

    @Override
    public SmartAlertConfig getSmartAlertConfig() {
        // Rebuilt from null on demand because the public field can be set to null from outside.
        if (smartAlertConfig == null) {
            smartAlertConfig = new SmartAlertConfig(null);
        }
        return smartAlertConfig;
    }

    @Override
    public @NonNull
    LocationFrequencyConfig getLocationFrequencyConfig() {
        return locationFrequencyConfig;
    }

    public @Nullable
    String getLogoUrl() {
        return logoUrl;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public @NonNull
    String getForceUpgradeVersion() {
        return forceUpgradeVersion;
    }

    public String getRealTimeUrl() {
        // Guards against a null field, which parsing itself never produces.
        return realTimeUrl != null ? realTimeUrl : DEFAULT_REALTIME_URL;
    }

    public RealTimeConfig getRealTimeConfig() {
        return realTimeConfig;
    }

    public int getPollingFastFrequencySeconds() {
        return pollingFastFrequencySeconds;
    }

    public long getPollingNormalFrequencySeconds() {
        return pollingNormalFrequencySeconds;
    }

    public long getPollingInitialDelaySeconds() {
        return pollingInitialDelaySeconds;
    }

    public long getPollingMaxDelaySeconds() {
        return pollingMaxDelaySeconds;
    }

    public boolean isAutoDispatch() {
        return isAutoDispatch;
    }

    public boolean isAppExpired() {
        return isAppExpired;
    }

    public boolean isEnableOcr() {
        // OCR is reported only on API levels below N (24), even when the server enables it.
        return enableOcr && Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    public String getFeedbackEmail() {
        return feedbackEmail;
    }

    public boolean isForbidMessagingWhileDriving() {
        return forbidMessagingWhileDriving;
    }

    public boolean isEnableFutureTasks() {
        return enableFutureTasks;
    }

    public boolean hasBeaconEnabled() {
        // Returns true as soon as one home reports beacons enabled. An empty home list gives
        // false.
        for (Home h : getHomeList()) {
            if (h.isBeaconEnabled()) {
                return true;
            }
        }

        return false;
    }

    public boolean allowToUnload() {
        return allowDriverToUnload;
    }

    public AddressFormat getAddressFormat() {
        return addressFormat;
    }

    public @NonNull
    SideMenuFeatures getSideMenuFeatures() {
        return sideMenuFeatures;
    }

    public boolean supportDynamicTasks() {
        return sideMenuFeatures.getDynamicTasks();
    }

    public FeatureFlags getFeatureFlags() {
        return featureFlags;
    }

    public ArrayList<String> getDefaultTaskCancelReasons() {
        return taskCancelConfig.getDefaultTaskCancelReasons();
    }

    public boolean allowCancelTaskByWayPoint(@NonNull Waypoint waypoint) {
        // First cancelling must be enabled. Then an "any" waypoint type allows every waypoint.
        // Otherwise the waypoint's pickup or drop-off option must be set and equal the configured
        // type. Example: cancel enabled with a specific type, and a waypoint with no option, gives
        // false.
        if (!allowCancel()) {
            return false;
        }

        if (taskCancelConfig.getAllowedWayPointType() == TaskCancelConfig.CANCEL_WAYPOINT_TYPE_ANY) {
            return true;
        }

        if (waypoint.getPickupDropOffOption() == null) {
            return false;
        }

        return waypoint.getPickupDropOffOption() == taskCancelConfig.getAllowedWayPointType();
    }

    public int getDefaultReasonId(String title) {
        return taskCancelConfig.getDefaultReasonId(title);
    }

    public Set<TaskActionItem> getDefaultTaskCancelMandatoryActions(String reasonTitle) {
        return taskCancelConfig.getDefaultMandatoryActions(reasonTitle);
    }

    public int getReasonId(String reasonTitle, TaskCancelType taskCancelType) {
        return taskCancelConfig.getReasonId(reasonTitle, taskCancelType);
    }

    public int getReasonId(long tagId, String title) {
        return taskCancelConfig.getReasonId(tagId, title);
    }

    public @NonNull
    List<InventoryRejectionReason> getInventoryRejectionReasonsForWaypointType(int waypointType) {
        // Relies on taskConfiguration being non-null, which parsing and reset both ensure.
        return taskConfiguration.getInventoryRejectionConfig().getInventoryRejectionReasonsForWaypointType(waypointType);
    }

    public Set<TaskActionItem> getMandatoryActionsForCancelReason(String reasonTitle, TaskCancelType taskCancelType) {
        return taskCancelConfig.getMandatoryActionsForCancelReason(reasonTitle, taskCancelType);
    }

    public ArrayList<String> getCancelReasonsForType(TaskCancelType taskCancelType) {
        return taskCancelConfig.getCancelReasonsForType(taskCancelType);
    }

    public Set<TaskActionItem> getMandatoryActionsForTagCancelReason(String reasonTitle, long tagId) {
        return taskCancelConfig.getMandatoryActionsForTagCancelReason(reasonTitle, tagId);
    }

    /**
     * May be null, as the annotation states; callers must check.
     */
    public @Nullable
    int[] getUserActivityTypes() {
        return activityConfig.getUserActivityTypes();
    }

    public boolean allowCancel() {
        return taskCancelConfig.isEnabled();
    }

    public boolean allowPauseTask() {
        return taskConfiguration != null && taskConfiguration.allowPauseTask;
    }

    public boolean allowEditingPayment() {
        return taskConfiguration.allowEditingPayment;
    }


    public boolean isClusterMode() {
        return clusterMode.isOn();
    }

    public int getClusterModeRadius() {
        return clusterMode.getRadius();
    }

    public int getClusterModeType() {
        return clusterMode.getType();
    }

    public boolean isMandatoryClusterFinish() {
        // The mandatory-finish and hide-task-list checks both require cluster mode to be on.
        // shouldDisplayClusterAsTask does not.
        return clusterMode.isOn() && clusterMode.isMandatoryFinish();
    }

    public boolean hideTaskListOnCluster() {
        return clusterMode.isOn() && clusterMode.hideTaskList();
    }

    public boolean shouldDisplayClusterAsTask() {
        return clusterMode.shouldDisplayAsTask();
    }

    public long getClusterTimeThreshold() {
        return clusterMode.getTimeThreshold();
    }

    /**
     * Parsing sets this from "extra_terms_and_conditions_url" or the default. resetToDefaults sets
     * the default.
     */
    public String getTOSLink() {
        return termsAndConditionsLink;
    }

    public String getPrivacyLink() {
        // Always returns the constant; no configuration key changes it.
        return DEFAULT_PRIVACY_LINK;
    }

    public boolean allowDeposits() {
        return allowDeposits;
    }

    public boolean allowRouteOptimization() {
        return routeOptimizationConfig.isEnabled();
    }

    public boolean reportWifiNetworks() {
        return this.featureFlags != null && this.featureFlags.reportWifiNetworks();
    }

    public boolean isParkingDetectorEnabled() {
        FeatureFlags featureFlags = this.featureFlags;
        // Unlike most flag checks here, a missing feature flags object means enabled.
        return (featureFlags != null) ? featureFlags.isParkingDetectorEnabled() : true;
    }

    public boolean favorAddressOnNavigation() {
        return favorAddressOnNavigation;
    }

    public boolean isAllowed(@NonNull Task task) {
        // The task must be available, and a free task is allowed only in grab mode. Example: an
        // available free task with grab mode off gives false.
        return task.isAvailable() && (!task.isFree() || isGrabMode());
    }

    public int getDiagnoseStatusPollingIntervalMinutes() {
        return diagnoseStatusPollingIntervalMinutes;
    }

    public RouteOptimizationConfig getRouteOptimizationConfig() {
        return routeOptimizationConfig;
    }

    public String getBrewingImageUrl() {
        return brewingImageUrl;
    }

    public boolean isScanCodeUnique() {
        return scanCodeUnique;
    }

    public boolean isEnableDeliveryBlocks() {
        return enableDeliveryBlocks;
    }

    public BreakConfig getBreakConfig() {
        return breakConfig;
    }

    public boolean isBarcodeValidationRequired() {
        // Depends only on whether a "barcode_regex" object was parsed. resetToDefaults never sets
        // barcodeRegex.
        return this.barcodeRegex != null;
    }

    public BarcodeValidator getBarcodeValidator() {
        return barcodeValidator;
    }

    public boolean allowToGroupTasks() {
        return taskConfiguration.allowToGroupTasks;
    }

    public boolean allowScanAny() {
        return allowScanAny;
    }

    public boolean supportExternalScanner() {
        return supportExternalScanner;
    }

    public boolean allowEditWayPoint() {
        return allowEditWayPoint;
    }

    public boolean allowViewingMap() {
        return allowViewingMap;
    }

    public boolean routeSelectionIsAllowed() {
        return routeSelectionIsAllowed;
    }

    public boolean isBatchAcceptNotifications() {
        return taskConfiguration.isBatchAcceptNotifications();
    }

    public boolean getAllowChooseActivityTypeForNextWaypoint() {
        return activityConfig.getAllowChooseActivityTypeForNextWaypoint();
    }

    public boolean isRemoteTranslationsEnabled() {
        return enableAlternativeTranslations;
    }

    public long getMaxCarBTConnectionTimeDiffMs() {
        return maxCarBTConnectionTimeDiffMs;
    }

    public AdHocScanningConfig getAdHocScanningConfig() {
        return adHocScanningConfig;
    }

    public AnalyticsReportingMode getAnalyticsReportingMode() {
        return analyticsReportingMode;
    }

    @Override
    public boolean shouldLockScreenDisplayedWhileDriving() {
        return lockScreenConfig.getDisplayLockScreenWhileDriving();
    }

    public @NonNull
    List<InventoryRejectionReason> getDefaultInventoryRejectionReasons() {
        return taskConfiguration.getInventoryRejectionConfig().getDefaultRejectionReasons();
    }

    @NonNull
    public List<InventoryRejectionReason> getInventoryRejectionReasons(long tagId) {
        return taskConfiguration.getInventoryRejectionConfig().getRejectionReasons(tagId);
    }

    @Override
    public boolean isGroupInventoryShowPriority() {
        return groupInventoryFieldConfig.isGroupInventoryShowPriority();
    }

    @Override
    public int getGroupInventoryTitle() {
        return groupInventoryFieldConfig.getGroupInventoryTitle();
    }

    @Override
    public int getGroupInventorySubtitle() {
        return groupInventoryFieldConfig.getGroupInventorySubtitle();
    }

    /**
     * Assigned from the whole JSON during parsing, or from no-argument instances in
     * resetToDefaults.
     */
    private InventoryFieldConfigImpl inventoryFieldConfig;
    private GroupInventoryFieldConfigImpl groupInventoryFieldConfig;

    public @NonNull
    InventoryFieldConfig getInventoryFieldConfig() {
        return inventoryFieldConfig;
    }

    public boolean isCanDisplayFloatingView() {
        return canDisplayFloatingView;
    }

    public boolean shouldBlockLeaveHomeByWifi() {
        // Calls featureFlags directly without the null check that most flag getters use.
        return featureFlags.shouldBlockLeaveHomeByWifi();
    }

    public boolean shouldInvertPickupInventoryList() {
        return shouldInvertPickupInventoryList;
    }

    @Override
    public int getTimeBetweenActivityParkingAndBluetooth() {
        return parkingDetectorConfiguration.getTimeBetweenActivityParkingAndBluetooth();
    }

    @Override
    public int getTimeBetweenActivityParkingAndCharger() {
        return parkingDetectorConfiguration.getTimeBetweenActivityParkingAndCharger();
    }

    @Override
    public int getMinTimeForFilterActivity() {
        return parkingDetectorConfiguration.getMinTimeForFilterActivity();
    }

    @Override
    public long getDetectionIntervalMillis() {
        return parkingDetectorConfiguration.getDetectionIntervalMillis();
    }

    @Override
    public @NonNull
    JsonObject getParkingDetectorConfigurationAsJson() {
        return parkingDetectorConfiguration.getParkingDetectorConfigurationAsJson();
    }

    @Override
    public boolean isUpdatingActivityRecognitionIntervalToMinWhileChargingEnabled() {
        // Calls getFeatureFlags without a null check.
        return getFeatureFlags().isUpdatingActivityRecognitionIntervalToMinWhileChargingEnabled();
    }

    public @NonNull
    MapViewConfig getMapViewConfig() {
        return mapViewConfig;
    }

    public boolean useInAppMessaging() {
        return this.chatConfig.isInAppMessagingEnabled();
    }

    public @NonNull
    PreShiftAssignmentsConfig getPreShiftAssignmentsConfig() {
        return preShiftAssignmentsConfig;
    }

    public @NonNull
    Collection<Long> getTeamIds() {
        final List<Home> homes = getHomeList();
        final Collection<Long> teamIds = new HashSet<>();
        for (final Home home : homes) {
            teamIds.add(home.getId());
        }
        return teamIds;
    }

    public UserStateActionsProvider getUserStateActionsProvider() {
        return userStateActionsProvider;
    }

    public @Nullable
    String getLogoUrl(long tagId) {
        if (tagId == 0) {
            return getLogoUrl();
        }
        TagMerchantConfig tagMerchantConfig = taskConfiguration != null ? taskConfiguration.tagMerchantConfig : new TagMerchantConfig();
        TagLogo tagLogo = tagMerchantConfig.getLogoByTagId(tagId);
        if (tagLogo == null) {
            BringgLog.error(TAG, "getLogoUrl: tagLogo not found for tag_id = " + tagId);
            return getLogoUrl();
        }
        return tagLogo.getLogoUrl();
    }

    public boolean isVoiceAssistanceEnabled() {
        return isVoiceAssistanceEnabled;
    }

    @Override
    public void updateActivityDetectionIntervalToMin() {
        getActivityDetectionConfig().updateDetectionIntervalToMin();
        this.parkingDetectorConfiguration.updateActivityDetectionIntervalToMin();
    }

    @Override
    public void updateActivityDetectionIntervalToInitialValue() {
        getActivityDetectionConfig().updateActivityDetectionIntervalToInitialValue();
        this.parkingDetectorConfiguration.updateActivityDetectionIntervalToInitialValue();
    }

    public int getTimeToRemainUnlockedInSeconds() {
        return lockScreenConfig.getTimeToRemainUnlockedInSeconds();
    }

    public @Nullable
    String getCustomerPhoneNumberTemplate() {
        return customerPhoneNumberTemplate;
    }

    public @NonNull
    ServicePlanProvider getServicePlanProvider() {
        // Returns the task config's service plan config, which relies on taskConfiguration being
        // set.
        return taskConfiguration.getServicePlansConfig();
    }

    private AppConfiguration appConfiguration;
    /**
     * The JSON that was parsed. It is public and reused by copy and toString.
     */
    public JSONObject mConfigurationData;

    /**
     * The JSON is stored before parsing because parseConfigurationData reads mConfigurationData,
     * not a parameter. A null config goes to resetToDefaults instead.
     */
    public Configuration(@Nullable JSONObject config, @NonNull AppConfiguration app_configuration) {
        this.appConfiguration = app_configuration;
        this.mConfigurationData = config;
        if (config == null) {
            resetToDefaults();
        } else {
            parseConfigurationData();
        }
    }

    public Configuration copy() {
        // Builds a new instance by parsing the same JSONObject reference again with the same app
        // configuration. The JSON itself is shared, not duplicated, while all parsed objects are
        // new.
        return new Configuration(this.mConfigurationData, this.appConfiguration);
    }

    @NonNull
    public RapidSosConfig getRapidSosConfig() {
        return rapidSosConfig;
    }

    public @NonNull
    ScanConfiguration getScanConfig() {
        return scanConfig;
    }

    public boolean isDriverAllowedToReportHomeFromSettings() {
        // Tests whether the SETTINGS bit is set in the mask. Example: the default 0 gives false.
        return (allowDriverToReportHome & ReportHomeOptions.SETTINGS.getFlag()) == ReportHomeOptions.SETTINGS.getFlag();
    }

    public @NonNull
    TakeOwnershipConfiguration getTakeOwnershipConfig() {
        return takeOwnershipConfig;
    }

    public @NonNull
    TaskCancelReasonsProvider getTaskCancelReasonsProvider() {
        return taskCancelConfig;
    }

    @Deprecated
    public @NonNull
    String getNetworkAddressToPing() {
        // Falls back to the same constant as the field initializer if the field is null.
        return StringExtensions.nonNull(networkAddressToPing, GOOGLE_PUBLIC_DNS_IP_ADDRESS);
    }

    public @NonNull
    ForcedAppMigrationConfig getForcedAppMigrationConfig() {
        return forcedAppMigrationConfig;
    }

    @NonNull
    public FloatingInventoryConfig getFloatingInventoryConfig() {
        return this.floatingInventoryConfig;
    }

    /**
     * Runs from the no-argument constructor and from the two-argument one when the JSON is null.
     * It does not set merchant, paymentConfiguration, latestVersion, logoUrl,
     * customerPhoneNumberTemplate or homeList, so after default construction getMerchant and
     * getPaymentConfig return null and the home list is empty.
     */
    public void resetToDefaults() {
        /* Applies the default configuration values */
        isDebug = false;
        realTimeUrl = DEFAULT_REALTIME_URL;
        minRequestsForBulk = DEFAULT_BULK_REQUESTS_MIN;
        checkInAlertTimer = DEFAULT_CHECKIN_ALERT_TIMER;
        checkoutAlertTimer = DEFAULT_CHECKOUT_ALERT_TIMER;
        waitForAcceptReply = DEFAULT_WAIT_FOR_ACCEPT_REPLY;
        allowCallingCustomer = DEFAULT_ALLOW_CALL_CUSTOMER;
        pollingFastFrequencySeconds = DEFAULT_FAST_POLLING_FREQUENCY_SECS;
        pollingNormalFrequencySeconds = DEFAULT_NORMAL_POLLING_FREQUENCY_SECS;
        pollingInitialDelaySeconds = DEFAULT_POLLING_INITIAL_DELAY_SECONDS;
        pollingMaxDelaySeconds = DEFAULT_POLLING_MAX_DELAY_SECONDS;
        isAutoDispatch = DEFAULT_IS_AUTO_DISPATCH;
        allowViewingPrice = DEFAULT_ALLOW_VIEWING_PRICE;
        enableTeams = DEFAULT_ENABLE_TEAMS;
        enableAchievements = DEFAULT_ENABLE_ACHIEVEMENTS;
        irritationLevel = 0;
        autoDeletePhotosFromDevice = DEFAULT_AUTO_DELETE_PHOTOS;
        allowTaskReorder = DEFAULT_ALLOW_TASK_REORDER;
        taskOrderingMethod = SortType.DEFAULT_SORT_TYPE;
        allowEndingAllTasksOnEndShift = DEFAULT_ALLOW_ENDING_ALL_TASKS_ON_END_SHIFT;
        scanCodeUnique = DEFAULT_SCAN_CODE_IS_UNIQUE;
        enableDeliveryBlocks = DEFAULT_ENABLE_DELIVERY_BLOCKS;
        theme_color = DEFAULT_THEME_COLOR;
        enableOcr = DEFAULT_OCR_ENABLED;
        feedbackEmail = DEFAULT_FEEDBACK_EMAIL;
        forbidMessagingWhileDriving = DEFAULT_FORBID_MESSAGING_WHILE_DRIVING;
        enableFutureTasks = DEFAULT_ENABLE_FUTURE_TASKS;
        allowDriverToUnload = DEFAULT_ALLOW_DRIVER_TO_UNLOAD;
        allowDeposits = DEFAULT_ALLOW_DEPOSITS;
        maskPhoneNumbers = DEFAULT_MASK_PHONE_NUMBER;
        favorAddressOnNavigation = DEFAULT_FAVOR_ADDRESS_IN_NAVIGATION;
        diagnoseStatusPollingIntervalMinutes = DEFAULT_DIAGNOSE_POLLING_INTERVAL;
        merchantMode = DEFAULT_MERCHANT_MODE;
        timeToMonitorHomeAtShiftStart = DEFAULT_TIME_TO_MONITOR_HOME_AT_SHIFT_START;
        allowScanAny = DEFAULT_ALLOW_SCAN_ANY;
        supportExternalScanner = DEFAULT_SUPPORT_EXTERNAL_SCANNER;
        allowEditWayPoint = DEFAULT_ALLOW_EDIT_WAY_POINT;
        allowViewingMap = DEFAULT_ALLOW_VIEWING_MAP;
        routeSelectionIsAllowed = DEFAULT_ROUTE_SELECTION_IS_ALLOWED;
        taskConfiguration = new TaskConfig();
        locationUpdateConfiguration = new LocationUpdateConfiguration();
        locationReportConfiguration = new LocationReportConfiguration();
        trafficDetectionConfig = new TrafficDetectionConfig();
        dynamicAcceptConfig = new DynamicAcceptConfig();
        dynamicAddTaskConfig = new DynamicAddTaskConfig();
        sideMenuFeatures = new SideMenuFeatures();
        clusterMode = new ClusterMode();
        activityDetectionConfig = new ActivityDetectionConfig();
        // FeatureFlags gets null input, the same as parsing when "feature_flags" is absent.
        featureFlags = new FeatureFlags(null);
        statisticsConfig = new StatisticsConfiguration();
        taskCancelConfig = new TaskCancelConfig();
        beaconConfig = new BeaconConfig();
        homeWifiDetectionConfig = new HomeWifiDetectionConfig(null);
        addressFormat = new AddressFormat();
        routeOptimizationConfig = new RouteOptimizationConfig();
        realTimeConfig = new RealTimeConfig();
        smartAlertConfig = new SmartAlertConfig(null);
        breakConfig = new BreakConfig();
        termsAndConditionsLink = DEFAULT_TERMS_AND_CONDITIONS_LINK;
        minutesBeforeRemindingDriverToStartTask = DEFAULT_PARAM_MINUTES_BEFORE_REMINDING_DRIVER_TO_START_TASK;
        minutesBeforeDriverCanStartTask = DEFAULT_PARAM_MINUTES_BEFORE_DRIVER_CAN_START_TASK;
        activityConfig = new ActivityConfig();
        taskPriorityEnforcementRule = TaskPriorityEnforcementType.NONE;
        daysToReviewDriverApp = DEFAULT_DAYS_TO_REVIEW_DRIVER_APP;
        apiKeyConfig = new ApiKeyConfig();
        displayHistoryConfig = new DisplayHistoryConfig();
        saveImageToPhotoLibrary = DEFAULT_SAVE_SIGNATURES_TO_PHOTO_LIBRARY;
        adHocScanningConfig = new AdHocScanningConfig();
        analyticsReportingMode = new AnalyticsReportingMode(DEFAULT_SMART_ALERT_ANALYTICS_REPORT_FLAGS);
        allowToTakeImageFromGalleryInForm = DEFAULT_ALLOW_TO_TAKE_IMAGE_FROM_GALLERY_IN_FORM;
        groupInventoryFieldConfig = new GroupInventoryFieldConfigImpl();
        inventoryFieldConfig = new InventoryFieldConfigImpl();
        shouldInvertPickupInventoryList = DEFAULT_SHOULD_INVERT_PICKUP_INVENTORY_LIST;
        parkingDetectorConfiguration = new ParkingDetectorConfigurationImpl();
        mapViewConfig = new MapViewConfig();
        preShiftAssignmentsConfig = new PreShiftAssignmentsConfig();
        userStateActionsProvider = new UserStateActions();
        isVoiceAssistanceEnabled = DEFAULT_VOICE_ASSISTANCE_ENABLED;
        // LockScreenConfig has no no-argument form here, so an empty JSON object stands in.
        lockScreenConfig = new LockScreenConfig(new JSONObject());
        scriptConfig = new ScriptConfig();
        runConfigurations = Collections.emptyList();
        // Created after the location, task and feature flag fields above and after
        // runConfigurations has been set to an empty list, because it takes all of them.
        locationFrequencyConfig = new LocationFrequencyConfig(this, locationUpdateConfiguration, locationReportConfiguration, taskConfiguration, featureFlags, runConfigurations);
        rapidSosConfig = new RapidSosConfig();
        allowDriverToReportHome = DEFAULT_ALLOW_DRIVER_TO_REPORT_HOME;
        scanConfig = new ScanConfig();
        takeOwnershipConfig = new TakeOwnershipConfig();
        geofenceConfig = new GeofenceConfig();
        // A validator with a null regex, matching parsing when "barcode_regex" is absent.
        barcodeValidator = new BarcodeValidator(null);
        forcedAppMigrationConfig = new ForcedAppMigrationConfig();
        // Set to "" so the @NonNull getForceUpgradeVersion holds without parsing.
        forceUpgradeVersion = "";
    }

    @Override
    public @NonNull
    String toString() {
        // Returns the raw JSON text when present. Otherwise it returns Object's default string, as
        // after the no-argument constructor.
        final JSONObject configurationData = this.mConfigurationData;
        return configurationData != null ? configurationData.toString() : super.toString();
    }

    private TaskCancelConfig taskCancelConfig;
    /**
     * Final and created once with the instance. Parsing updates it through onConfigurationChanged.
     */
    @NonNull
    private final FloatingInventoryConfig floatingInventoryConfig = new FloatingInventoryConfig();
    private HomeWifiDetectionConfig homeWifiDetectionConfig;
    private RouteOptimizationConfig routeOptimizationConfig;
    private RealTimeConfig realTimeConfig;
    public SmartAlertConfig smartAlertConfig;
    private ApiKeyConfig apiKeyConfig;
    private int daysToReviewDriverApp;
    private boolean enableAlternativeTranslations;
    private DisplayHistoryConfig displayHistoryConfig;
    private long maxCarBTConnectionTimeDiffMs;
    private AdHocScanningConfig adHocScanningConfig;
    private AnalyticsReportingMode analyticsReportingMode;
    /**
     * Final. parseConfigurationData fills it through parse, and useInAppMessaging reads it.
     */
    @NonNull
    private final ChatConfig chatConfig = new ChatConfig();

    /**
     * Marked nullable; after resetToDefaults it is an empty list, and after parsing it is whatever
     * ConfigurationParser returns.
     */
    @Nullable
    private List<RunConfiguration> runConfigurations;
    private RapidSosConfig rapidSosConfig;
    private int allowDriverToReportHome;

    private MapViewConfig mapViewConfig;
    private PreShiftAssignmentsConfig preShiftAssignmentsConfig;
    private UserStateActionsProvider userStateActionsProvider;
    private boolean isVoiceAssistanceEnabled;
    private LockScreenConfig lockScreenConfig;

    /**
     * The initializer ensures a value exists even before parsing, for example after the
     * no-argument constructor.
     */
    private String networkAddressToPing = GOOGLE_PUBLIC_DNS_IP_ADDRESS;

    @Nullable
    private String customerPhoneNumberTemplate;

    private LocationFrequencyConfig locationFrequencyConfig;

    private SideMenuFeatures sideMenuFeatures;
    private String forceUpgradeVersion;
    public ActivityConfig activityConfig;
    private int diagnoseStatusPollingIntervalMinutes;
    private long timeToMonitorHomeAtShiftStart;
    private boolean allowScanAny;
    private boolean supportExternalScanner;
    private boolean allowEditWayPoint;
    private boolean allowViewingMap;
    private boolean routeSelectionIsAllowed;
    private boolean enableDeliveryBlocks;
    /**
     * The initializer gives NONE. resetToDefaults also sets NONE, and parsing replaces it.
     */
    private TaskPriorityEnforcementType taskPriorityEnforcementRule = TaskPriorityEnforcementType.NONE;
    private boolean saveImageToPhotoLibrary;
    private ScriptConfig scriptConfig;
    private ScanConfig scanConfig;

    private String termsAndConditionsLink;
    private int minutesBeforeRemindingDriverToStartTask;
    private int minutesBeforeDriverCanStartTask;

    /**
     * -1 is the value for both minute settings when their keys are missing or after reset.
     */
    private static final int DEFAULT_PARAM_MINUTES_BEFORE_REMINDING_DRIVER_TO_START_TASK = -1;
    private static final int DEFAULT_PARAM_MINUTES_BEFORE_DRIVER_CAN_START_TASK = -1;

    public static final int DEFAULT_AUTOMATIC_NAVIGATION = 0;

    private static final String PARAM_NAME_ALTERNATIVE_TRANSLATIONS = "alternative_translations";
    private static final boolean DEFAULT_ALTERNATIVE_TRANSLATIONS_ENABLED = false;

    public static final String PARAM_NAME_MAX_VALID_CAR_BT_DELAY_SECONDS = "max_valid_car_bt_detection_delay_seconds";
    public static final String PARAM_NAME_SMART_ALERT_ANALYTICS_REPORT = "smart_alert_analytics_report";
    private static final int DEFAULT_SMART_ALERT_ANALYTICS_REPORT_FLAGS = AnalyticsReportingMode.ReportType.DEFAULT;
    private static final String PARAM_NAME_RAPID_SOS = "rapid_sos";
    private static final String PARAM_NAME_ALLOW_DRIVER_TO_REPORT_HOME = "allow_driver_to_report_home";
    public static final int DEFAULT_ALLOW_DRIVER_TO_REPORT_HOME = 0;
    @NonNull
    private TakeOwnershipConfig takeOwnershipConfig;
    private ForcedAppMigrationConfig forcedAppMigrationConfig;
    private static final String GOOGLE_PUBLIC_DNS_IP_ADDRESS = "8.8.8.8";
}
