/*
 * Turns the server's feature-flag JSON object into fixed values: twenty-five booleans, one int and
 * one long, each read once in the constructor and never changed after. A null object, a missing
 * key or a value that cannot be coerced leaves a flag false or a number 0, so every feature is off
 * unless the server names it. Callers read the values through accessor methods, except
 * supportClusterActions, which is read as a public field.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Features the server turns on for this merchant, from "feature_flags"; all off by default.
 */
public class FeatureFlags {
    private final boolean allowGettingPendingTasksData;
    private final boolean copyRejectedInventoryOnTaskUpdate;
    private final boolean enableRoamingDebugLogs;
    private final boolean forbidDriverConfigureNeedToLeaveAlerts;
    private final boolean isClusterPickupOnCollectionEnabled;
    private final boolean isEnableAlraVioRequest;
    private final boolean isEnableMobileToBlockEndRun;
    private final boolean isEnablePollingAlraVioRequest;
    private final boolean isEventsCounterEnabled;
    private final boolean isHomeMapEnabled;
    private final boolean isParkingDetectorEnabled;
    private final boolean isSocketEventsLoggingEnabled;
    private final boolean isUpdatingActivityRecognitionIntervalToMinWhileChargingEnabled;
    private final boolean isUseLeanTaskUpdatesEnabled;
    private final boolean reportWifiNetworks;
    private final boolean shouldBlockLeaveHomeByWifi;
    private final boolean shouldClusterSingleTasks;
    private final boolean shouldReportAllSmartAlertSteps;
    private final boolean shouldReportGeofenceHandledTimeWhenCheckInIsDoneByUser;
    private final boolean shouldReportGeofenceHandledTimeWhenCheckOutIsDoneByUser;
    private final boolean shouldReportSmartAlertSteps;
    private final boolean useBluetoothStateMonitoring;
    private final boolean useBringgKeepAlive;
    private final boolean useChargerStateMonitoring;
    /**
     * Read directly as a field; unlike every other value here it has no accessor method.
     */
    public final boolean supportClusterActions;
    /**
     * Kept as the raw int the server sends; no range is checked, so a negative value passes
     * through unchanged.
     */
    private final int reportMobileDiagnostics;
    /**
     * No unit conversion or lower bound is applied to this value.
     */
    private final long homeLocationReportIntervalMillis;

    /**
     * There is no no-argument constructor, so callers without a flags object pass null to get the
     * all-off set. optBoolean accepts a JSON boolean or the strings "true" and "false" in any
     * letter case; any other value, such as the number 1, yields the false fallback.
     */
    public FeatureFlags(@Nullable JSONObject json) {
        allowGettingPendingTasksData = json != null ? json.optBoolean("allow_getting_pending_tasks_data", false) : false;
        copyRejectedInventoryOnTaskUpdate = json != null ? json.optBoolean("copy_rejected_inventory_on_task_update", false) : false;
        enableRoamingDebugLogs = json != null ? json.optBoolean("enable_roaming_debug_logs", false) : false;
        forbidDriverConfigureNeedToLeaveAlerts = json != null ? json.optBoolean("forbid_driver_configure_need_to_leave_alerts", false) : false;
        // From here on several fields read keys that do not match their names, such as
        // cluster_pickup_on_collection, enable_long_process_request and keep_alive; search by the
        // key, not the field, when matching what the server sends.
        isClusterPickupOnCollectionEnabled = json != null ? json.optBoolean("cluster_pickup_on_collection", false) : false;
        isEnableAlraVioRequest = json != null ? json.optBoolean("enable_long_process_request", false) : false;
        isEnableMobileToBlockEndRun = json != null ? json.optBoolean("enable_mobile_to_block_end_run", false) : false;
        isEnablePollingAlraVioRequest = json != null ? json.optBoolean("enable_polling_long_process_request", false) : false;
        isEventsCounterEnabled = json != null ? json.optBoolean("events_counter", false) : false;
        isHomeMapEnabled = json != null ? json.optBoolean("home_map", false) : false;
        isParkingDetectorEnabled = json != null ? json.optBoolean("parking_detector", false) : false;
        isSocketEventsLoggingEnabled = json != null ? json.optBoolean("socket_events_logging", false) : false;
        // The key is much shorter than the field name; renaming one does not rename the other.
        isUpdatingActivityRecognitionIntervalToMinWhileChargingEnabled = json != null ? json.optBoolean("activity_recognition_min_interval_while_charging", false) : false;
        isUseLeanTaskUpdatesEnabled = json != null ? json.optBoolean("lean_task_updates", false) : false;
        reportWifiNetworks = json != null ? json.optBoolean("report_wifi_networks", false) : false;
        shouldBlockLeaveHomeByWifi = json != null ? json.optBoolean("block_leave_home_by_wifi", false) : false;
        shouldClusterSingleTasks = json != null ? json.optBoolean("cluster_single_tasks", false) : false;
        shouldReportAllSmartAlertSteps = json != null ? json.optBoolean("report_all_smart_alert_steps", false) : false;
        shouldReportGeofenceHandledTimeWhenCheckInIsDoneByUser = json != null ? json.optBoolean("report_geofence_handled_time_on_user_check_in", false) : false;
        shouldReportGeofenceHandledTimeWhenCheckOutIsDoneByUser = json != null ? json.optBoolean("report_geofence_handled_time_on_user_check_out", false) : false;
        shouldReportSmartAlertSteps = json != null ? json.optBoolean("report_smart_alert_steps", false) : false;
        useBluetoothStateMonitoring = json != null ? json.optBoolean("bluetooth_state_monitoring", false) : false;
        useBringgKeepAlive = json != null ? json.optBoolean("keep_alive", false) : false;
        useChargerStateMonitoring = json != null ? json.optBoolean("charger_state_monitoring", false) : false;
        supportClusterActions = json != null ? json.optBoolean("support_cluster_actions", false) : false;
        // optInt coerces numbers and numeric strings and drops any fraction, so 2.9 or "2.9" gives
        // 2; a non-numeric value gives the 0 fallback.
        reportMobileDiagnostics = json != null ? json.optInt("report_mobile_diagnostics", 0) : 0;
        // 0 is both the fallback and what an explicit zero gives, so readers cannot tell a missing
        // interval from a zero one.
        homeLocationReportIntervalMillis = json != null ? json.optLong("home_location_report_interval_millis", 0L) : 0L;
    }

    public boolean allowGettingPendingTasksData() {
        return allowGettingPendingTasksData;
    }

    public boolean copyRejectedInventoryOnTaskUpdate() {
        return copyRejectedInventoryOnTaskUpdate;
    }

    public boolean enableRoamingDebugLogs() {
        return enableRoamingDebugLogs;
    }

    public boolean forbidDriverConfigureNeedToLeaveAlerts() {
        return forbidDriverConfigureNeedToLeaveAlerts;
    }

    public boolean isClusterPickupOnCollectionEnabled() {
        return isClusterPickupOnCollectionEnabled;
    }

    /**
     * Returns the flag read from "enable_long_process_request", not from a key named after this
     * method.
     */
    public boolean isEnableAlraVioRequest() {
        return isEnableAlraVioRequest;
    }

    public boolean isEnableMobileToBlockEndRun() {
        return isEnableMobileToBlockEndRun;
    }

    /**
     * Returns the flag read from "enable_polling_long_process_request".
     */
    public boolean isEnablePollingAlraVioRequest() {
        return isEnablePollingAlraVioRequest;
    }

    public boolean isEventsCounterEnabled() {
        return isEventsCounterEnabled;
    }

    public boolean isHomeMapEnabled() {
        return isHomeMapEnabled;
    }

    public boolean isParkingDetectorEnabled() {
        return isParkingDetectorEnabled;
    }

    public boolean isSocketEventsLoggingEnabled() {
        return isSocketEventsLoggingEnabled;
    }

    /**
     * Returns the flag read from "activity_recognition_min_interval_while_charging".
     */
    public boolean isUpdatingActivityRecognitionIntervalToMinWhileChargingEnabled() {
        return isUpdatingActivityRecognitionIntervalToMinWhileChargingEnabled;
    }

    public boolean isUseLeanTaskUpdatesEnabled() {
        return isUseLeanTaskUpdatesEnabled;
    }

    public boolean reportWifiNetworks() {
        return reportWifiNetworks;
    }

    public boolean shouldBlockLeaveHomeByWifi() {
        return shouldBlockLeaveHomeByWifi;
    }

    public boolean shouldClusterSingleTasks() {
        return shouldClusterSingleTasks;
    }

    public boolean shouldReportAllSmartAlertSteps() {
        return shouldReportAllSmartAlertSteps;
    }

    public boolean shouldReportGeofenceHandledTimeWhenCheckInIsDoneByUser() {
        return shouldReportGeofenceHandledTimeWhenCheckInIsDoneByUser;
    }

    public boolean shouldReportGeofenceHandledTimeWhenCheckOutIsDoneByUser() {
        return shouldReportGeofenceHandledTimeWhenCheckOutIsDoneByUser;
    }

    public boolean shouldReportSmartAlertSteps() {
        return shouldReportSmartAlertSteps;
    }

    public boolean useBluetoothStateMonitoring() {
        return useBluetoothStateMonitoring;
    }

    /**
     * Returns the flag read from the plain key "keep_alive".
     */
    public boolean useBringgKeepAlive() {
        return useBringgKeepAlive;
    }

    public boolean useChargerStateMonitoring() {
        return useChargerStateMonitoring;
    }

    /**
     * Returns the int exactly as read, 0 when the object or key is absent.
     */
    public int getReportMobileDiagnostics() {
        return reportMobileDiagnostics;
    }

    public long getHomeLocationReportIntervalMillis() {
        return homeLocationReportIntervalMillis;
    }

}
