/*
 * Builds the driver-side task settings from a server JSON object: plain flags, the automatic
 * start, check-in and check-out modes, and nested configs for grab mode, merchant tags, the
 * dynamic task list, inventory rejection, service plans and per-model intervals. The JSON
 * constructor reads each group from its own sub-object and applies a fallback to each absent key.
 * A null object, like the no-argument constructor, takes everything from resetToDefaults instead.
 * Because modelConfigurations is final, each constructor creates it itself, since resetToDefaults
 * never touches it. The should* predicates compare the stored mode ints against the
 * AUTOMATIC_ACTION_TYPE constants.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import evlaria.models.ServicePlan;
import evlaria.models.configuration.inventory.InventoryRejectionConfig;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskConfig {
    private static final String PARAM_NAME_GRAB_MODE = "grab_mode";
    private static final String PARAM_NAME_FORCE_CURRENT_WAY_POINT_PROGRESS = "force_current_way_point_progress";
    private static final String PARAM_NAME_FORCE_UPDATE_EARLIER_WAY_POINTS = "force_update_earlier_way_points";
    private static final String PARAM_NAME_ON_SITE_ACTIONS = "on_site_actions";
    private static final String PARAM_NAME_ALLOW_TO_GROUP_TASKS = "allow_to_group_tasks";
    public static final String PARAM_NAME_DYNAMIC_LAYOUT_CONFIG = "dynamic_task_list";
    public static final String PARAM_NAME_REJECT_INVENTORY = "reject_inventory";
    public static final String PARAM_NAME_AUTOMATIC_START = "automatic_start";
    public static final String PARAM_NAME_TAG_MERCHANT_CONFIG = "tag_merchant_configurations";

    public static final boolean DEFAULT_SHARE_LOCATION = false;
    public static final boolean DEFAULT_START_ON_ACCEPT = false;
    public static final boolean DEFAULT_ALLOW_PAUSE_TASK = false;
    /**
     * Mode values for automatic_checkin and automatic_checkout; any other int makes every matching
     * should* predicate return false.
     */
    public static final int AUTOMATIC_ACTION_TYPE_DISABLED = 0;
    public static final int AUTOMATIC_ACTION_TYPE_ENABLED = 1;
    public static final int AUTOMATIC_ACTION_TYPE_ALERT_ONLY = 2;
    public static final int AUTOMATIC_ACTION_TYPE_SILENT_REPORT = 3;
    public static final int DEFAULT_AUTO_START = AUTOMATIC_ACTION_TYPE_DISABLED;
    private static final int DEFAULT_AUTO_CHECKIN_TYPE = AUTOMATIC_ACTION_TYPE_DISABLED;
    private static final int DEFAULT_AUTO_CHECKOUT_TYPE = AUTOMATIC_ACTION_TYPE_DISABLED;
    public static final boolean DEFAULT_FORCE_CURRENT_WAY_POINT_PROGRESS = true;
    public static final boolean DEFAULT_FORCE_UPDATE_EARLIER_WAY_POINTS = false;
    public static final int DEFAULT_AUTO_CHECKOUT_DISABLE_RADIUS_METERS = 1000;
    private static final boolean DEFAULT_ALLOW_TO_GROUP_TASKS = false;
    private static final boolean DEFAULT_ACTION_NOT_NOW = false;
    private static final boolean DEFAULT_DRIVER_CAN_REJECT = false;

    public static final String PARAM_NAME_AUTO_CHECK_IN_TYPE = "automatic_checkin";
    public static final String PARAM_NAME_AUTO_CHECKOUT_TYPE = "automatic_checkout";

    private boolean batchAcceptNotifications;
    public TagMerchantConfig tagMerchantConfig;
    private int auto_start;
    private int autoCheckInType;
    private int autoCheckoutType;
    @NonNull
    private InventoryRejectionConfig inventoryRejectionConfig;
    public boolean shareLocation;
    @NonNull
    private ServicePlansConfig servicePlansConfig;
    public boolean startOnAccept;
    public boolean forceCurrentWayPointProgress;
    public boolean forceUpdateEarlierWayPoints;
    public int autoCheckoutDisableRadius;

    /**
     * <p>The flag to allow pause task.</p>
     * <li>true if you support freezing task</li>
     * <li>false if you do not support freezing task</li>
     */
    public boolean allowPauseTask;

    /**
     * <p>Per-model configurations, including location update intervals.</p>
     */
    @NonNull
    private final ModelConfigurations modelConfigurations;
    public GrabMode grabMode;
    public boolean allowToGroupTasks;
    public DynamicTaskListConfig dynamicTaskListConfig;
    public boolean driverCanActionNotNow;
    public boolean driverCanReject;
    public boolean allowEditingPayment;

    /**
     * gson is used only to decode the service_plans array.
     */
    public TaskConfig(@Nullable final JSONObject taskConfiguration, @NonNull final Gson gson) {
        // With a non-null object, keys are read group by group and each absent key or sub-object
        // gets its own fallback; with null, every field comes from resetToDefaults.
        if (taskConfiguration != null) {
            // Parsing actions that can be performed on driver side when task is accepted / can't be parsed if not given.
            startOnAccept = taskConfiguration.optBoolean("start_on_accept");
            // support_freezing_task defaults to false when it is missing.
            allowPauseTask = taskConfiguration.optBoolean("support_freezing_task",
                    DEFAULT_ALLOW_PAUSE_TASK);
            {
                final JSONObject taskStartedActions = taskConfiguration.optJSONObject("task_started_actions");
                // When task_started_actions is absent, shareLocation and auto_start keep the Java
                // field defaults false and 0, which equal DEFAULT_SHARE_LOCATION and
                // DEFAULT_AUTO_START.
                if (taskStartedActions != null) {
                    shareLocation = taskStartedActions.optBoolean("share_location");
                    auto_start = taskStartedActions.optInt(PARAM_NAME_AUTOMATIC_START, DEFAULT_AUTO_START);
                }
            }

            {
                final JSONObject taskAcceptActions =
                        taskConfiguration.optJSONObject("task_accept_actions");
                if (taskAcceptActions != null) {
                    driverCanActionNotNow = taskAcceptActions.optBoolean(
                            "driver_can_snooze",
                            DEFAULT_ACTION_NOT_NOW);
                    driverCanReject = taskAcceptActions.optBoolean("driver_can_reject",
                            DEFAULT_DRIVER_CAN_REJECT);
                    // Unlike the other accept flags, this one defaults to true here, in the else
                    // branch and in resetToDefaults, so only an explicit false turns it off.
                    batchAcceptNotifications = taskAcceptActions.optBoolean(
                            "batch_accept_notifications", true);
                } else {
                    driverCanActionNotNow = false;
                    driverCanReject = false;
                    batchAcceptNotifications = true;
                }
            }

            {
                final JSONObject onSiteActions = taskConfiguration.optJSONObject(PARAM_NAME_ON_SITE_ACTIONS);
                if (onSiteActions != null) {
                    // optInt without a fallback returns 0 for a missing or non-numeric key, which
                    // is AUTOMATIC_ACTION_TYPE_DISABLED; for example automatic_checkin set to 2
                    // makes shouldAlertOnCheckIn true and the other check-in predicates false.
                    autoCheckInType = onSiteActions.optInt(TaskConfig.PARAM_NAME_AUTO_CHECK_IN_TYPE);
                    autoCheckoutType = onSiteActions.optInt(TaskConfig.PARAM_NAME_AUTO_CHECKOUT_TYPE);
                    allowEditingPayment = onSiteActions.optBoolean("allow_editing_payment");
                    autoCheckoutDisableRadius = onSiteActions.optInt(
                            "automatic_checkout_disabled_from", DEFAULT_AUTO_CHECKOUT_DISABLE_RADIUS_METERS);
                } else {
                    autoCheckInType = DEFAULT_AUTO_CHECKIN_TYPE;
                    autoCheckoutType = DEFAULT_AUTO_CHECKOUT_TYPE;
                }
            }

            // Assigned here rather than in resetToDefaults because the field is final and can only
            // be set in a constructor; it receives the whole top-level object.
            modelConfigurations = new ModelConfigurations(taskConfiguration);

            // arrival mode configuration
            forceCurrentWayPointProgress =
                    taskConfiguration.optBoolean(PARAM_NAME_FORCE_CURRENT_WAY_POINT_PROGRESS, DEFAULT_FORCE_CURRENT_WAY_POINT_PROGRESS);
            forceUpdateEarlierWayPoints =
                    taskConfiguration.optBoolean(PARAM_NAME_FORCE_UPDATE_EARLIER_WAY_POINTS, DEFAULT_FORCE_UPDATE_EARLIER_WAY_POINTS);

            // Tag Merchant Configuration
            tagMerchantConfig = new TagMerchantConfig(
                    taskConfiguration.optJSONArray(PARAM_NAME_TAG_MERCHANT_CONFIG));

            // A missing grab_mode object falls back to the no-argument GrabMode, and
            // reject_inventory below follows the same pattern.
            final JSONObject jsonGrabMode = taskConfiguration.optJSONObject(PARAM_NAME_GRAB_MODE);
            if (jsonGrabMode != null) {
                grabMode = new GrabMode(jsonGrabMode);
            } else {
                grabMode = new GrabMode();
            }

            allowToGroupTasks = taskConfiguration.optBoolean(PARAM_NAME_ALLOW_TO_GROUP_TASKS, DEFAULT_ALLOW_TO_GROUP_TASKS);

            // Passes the array straight through, which is null when dynamic_task_list is missing;
            // resetToDefaults passes null in the same way.
            dynamicTaskListConfig = new DynamicTaskListConfig(taskConfiguration.optJSONArray(PARAM_NAME_DYNAMIC_LAYOUT_CONFIG));

            final JSONObject jsonRejectInventory = taskConfiguration.optJSONObject(PARAM_NAME_REJECT_INVENTORY);
            if (jsonRejectInventory != null) {
                inventoryRejectionConfig = new InventoryRejectionConfig(jsonRejectInventory);
            } else {
                inventoryRejectionConfig = new InventoryRejectionConfig();
            }

            // The array is turned back into a string and handed to Gson, and the TypeToken
            // supplies List<ServicePlan> at runtime, because a plain List.class would lose the
            // element type to erasure.
            final JSONArray jsonServicePlans = taskConfiguration.optJSONArray("service_plans");
            if (jsonServicePlans != null) {
                final String jsonRepresentation = jsonServicePlans.toString();
                final Type listType =
                        TypeToken.getParameterized(List.class, ServicePlan.class).getType();
                servicePlansConfig = new ServicePlansConfig(
                        gson.<List<ServicePlan>>fromJson(jsonRepresentation, listType));
            } else {
                servicePlansConfig = new ServicePlansConfig();
            }
        } else {
            // Set here because the field is final and resetToDefaults does not assign it.
            modelConfigurations = new ModelConfigurations();
            resetToDefaults();
        }
    }

    public TaskConfig() {
        modelConfigurations = new ModelConfigurations();
        resetToDefaults();
    }

    public boolean isBatchAcceptNotifications() {
        return batchAcceptNotifications;
    }

    public int getAutoCheckInType() {
        return autoCheckInType;
    }

    /**
     * Each predicate is true for exactly one mode value, so at most one of shouldAutoCheckIn,
     * shouldAlertOnCheckIn and shouldSilentReportOnCheckIn holds at a time, and the same goes for
     * the checkout trio.
     */
    public boolean shouldAutoCheckIn() {
        return autoCheckInType == AUTOMATIC_ACTION_TYPE_ENABLED;
    }

    public boolean shouldAutoCheckout() {
        return autoCheckoutType == AUTOMATIC_ACTION_TYPE_ENABLED;
    }

    public boolean shouldAlertOnCheckIn() {
        return autoCheckInType == AUTOMATIC_ACTION_TYPE_ALERT_ONLY;
    }

    public int getAutoCheckoutType() {
        return autoCheckoutType;
    }

    public boolean shouldAlertOnCheckout() {
        return autoCheckoutType == AUTOMATIC_ACTION_TYPE_ALERT_ONLY;
    }

    public boolean shouldSilentReportOnCheckIn() {
        return autoCheckInType == AUTOMATIC_ACTION_TYPE_SILENT_REPORT;
    }

    public boolean shouldSilentReportOnCheckout() {
        return autoCheckoutType == AUTOMATIC_ACTION_TYPE_SILENT_REPORT;
    }

    public int getAutoStart() {
        return auto_start;
    }

    @NonNull
    public InventoryRejectionConfig getInventoryRejectionConfig() {
        return inventoryRejectionConfig;
    }

    @NonNull
    public ModelConfigurations getModelConfigurations() {
        return modelConfigurations;
    }

    @Nullable
    public Long getLocationUpdateInterval(final long taskId, final int whitelabelModelId) {
        final TaskModelConfig locationsIntervals = modelConfigurations.getTaskModelConfigs().get(taskId);
        if (locationsIntervals == null) {
            return null;
        }
        return locationsIntervals.getLocationUpdateIntervals(whitelabelModelId);
    }

    @NonNull
    public ServicePlansConfig getServicePlansConfig() {
        return servicePlansConfig;
    }

    /**
     * Resets every field except the final modelConfigurations and allowEditingPayment, which it
     * leaves as they are; nested configs get fresh default instances rather than being changed in
     * place.
     */
    public final void resetToDefaults() {
        shareLocation = DEFAULT_SHARE_LOCATION;
        startOnAccept = DEFAULT_START_ON_ACCEPT;
        allowPauseTask = DEFAULT_ALLOW_PAUSE_TASK;
        forceCurrentWayPointProgress = DEFAULT_FORCE_CURRENT_WAY_POINT_PROGRESS;
        forceUpdateEarlierWayPoints = DEFAULT_FORCE_UPDATE_EARLIER_WAY_POINTS;
        autoCheckoutDisableRadius = DEFAULT_AUTO_CHECKOUT_DISABLE_RADIUS_METERS;
        autoCheckInType = DEFAULT_AUTO_CHECKIN_TYPE;
        autoCheckoutType = DEFAULT_AUTO_CHECKOUT_TYPE;
        auto_start = DEFAULT_AUTO_START;
        tagMerchantConfig = new TagMerchantConfig();
        grabMode = new GrabMode();
        allowToGroupTasks = DEFAULT_ALLOW_TO_GROUP_TASKS;
        dynamicTaskListConfig = new DynamicTaskListConfig(null);
        inventoryRejectionConfig = new InventoryRejectionConfig();
        driverCanActionNotNow = DEFAULT_ACTION_NOT_NOW;
        driverCanReject = DEFAULT_DRIVER_CAN_REJECT;
        batchAcceptNotifications = true;
        servicePlansConfig = new ServicePlansConfig();
    }
}
