/*
 * Holds one snapshot of what the smart-alert logic saw when it was triggered: location, detected
 * activity, the geofence involved, battery, charging, network and Bluetooth state. Instances come
 * from Builder.build(), which hands the builder to the constructor; the constructor copies the
 * builder fields and, when a geofence was set, runs setGeofenceData, which fills the task,
 * waypoint or home id and the transition type from that geofence. Some fields stay mutable, such
 * as location, distance, triggeredTs, transitionType, beaconConfigEnabled and totalAlgorithmRun,
 * so later steps can update the same snapshot. toJson flattens it into a Gson JsonObject under the
 * PARAM_NAME keys below, and equals and hashCode compare only its identifying ids, transition,
 * trigger type and trigger time.
 */
package evlaria.location.regiondetection;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonObject;

import evlaria.connection.NetworkState;
import evlaria.controllers.monitored_objects.ChargingState;
import evlaria.location.geofence.BringgGeofence;
import evlaria.location.geofence.HomeGeofence;
import evlaria.location.geofence.TaskGeofence;

/**
 * <P>
 * Statistics object to set different information
 * we detect on smart alert
 * </P>
 * <p>
 * <p>
 * <P>
 * Uses Builder Pattern to build
 * </P>
 * <p>
 * <p>
 * <B>Smart Alert Data properties</B></P>
 * <UL>
 * <LI><B>activityData :</B> information about activity we detected</LI>
 * <p>
 * <LI><B>triggerType :</B> information about what triggered smart alert(geofence enter,geofence exit, timer)</LI>
 * <LI><B>originallyTriggeredBy :</B> information of how smart alert originally was triggered.</LI>
 * <LI><B>Current location</B> current location information if location exist</LI>
 * <LI><B>device battery level, is charging/usb,ac,battery</B></LI>
 * <LI><B>network state</B></LI>
 * <LI><B>device bluetooth connected to car or not</B></LI>
 * </UL>
 *
 * @see SmartAlertData.Builder
 */
public class SmartAlertData {
    /**
     * Property names written by toJson; the location key holds latitude and longitude joined into
     * one "lat,lng" string rather than two numbers.
     */
    public static final String PARAM_NAME_LOCATION_LAT_LNG = "location";
    public static final String PARAM_NAME_LOCATION_TS = "location_ts";
    public static final String PARAM_NAME_LOCATION_ACCURACY = "location_accuracy";
    public static final String PARAM_NAME_LOCATION_PROVIDER = "location_provider";
    public static final String PARAM_NAME_LOCATION_ALTITUDE = "location_altitude";
    public static final String PARAM_NAME_LOCATION_SPEED = "location_speed";
    public static final String PARAM_NAME_ACTIVITY_CONFIDENCE = "activity_confidence";
    public static final String PARAM_NAME_ACTIVITY_CHANGED = "activity_changed";
    public static final String PARAM_NAME_CURRENT_ACTIVITY = "current_activity";
    public static final String PARAM_NAME_DISTANCE = "distance";
    public static final String PARAM_NAME_TRIGGER_TYPE = "trigger_type";
    public static final String PARAM_NAME_ORIGINALLY_TRIGGERED_BY = "originally_triggered_by";
    public static final String PARAM_NAME_DETECTED_IN_CAR = "detected_in_car";
    public static final String PARAM_NAME_LAST_CONNECTED_TO_CHARGER = "last_connected_to_charger";
    public static final String PARAM_NAME_LAST_DISCONNECTED_FROM_CHARGER = "last_disconnected_from_charger";
    public static final String PARAM_NAME_BEACON_CONFIGURED = "beacon_configured";
    public static final String PARAM_NAME_CHECK_CHARGER_STATE = "check_charger_state";
    public static final String PARAM_NAME_DEVICE_BLUETOOTH_ENABLED = "device_bluetooth_enabled";
    public static final String PARAM_NAME_TRANSITION_TYPE = "transition_type";
    public static final String PARAM_NAME_TOTAL_ALGORITHM_RUN = "total_algorithm_run";
    public static final String PARAM_NAME_TRIGGERED_TS = "triggered_ts";
    public static final String PARAM_NAME_BATTERY_LEVEL = "battery_level";
    public static final String PARAM_NAME_CHARGING_STATE = "charging_state";
    public static final String PARAM_NAME_CONNECTIVITY_STATE = "network_state";
    public static final String PARAM_NAME_DEVICE_DATA = "device_data";


    /**
     * May be null when no activity was detected; the activity getters below then fall back to
     * DetectedActivity.UNKNOWN or 0 instead of throwing.
     */
    public final SmartAlertActivityData activityData;
    public final int triggerType;
    public final int originallyTriggeredBy;

    /**
     * Copied from Builder.detectedInCar and written by toJson under the detected_in_car key.
     */
    public final int carBluetoothConnectionState;
    public final long lastConnectedToChargerTs;
    public final long lastDisconnectedFromChargerTs;
    public final boolean checkChargerState;
    /**
     * Set from the builder, but setGeofenceData overwrites taskId and waypointId whenever the
     * geofence is a task geofence.
     */
    public long taskId;
    public long waypointId;
    public float distance;
    public int transitionType;
    public long triggeredTs;
    /**
     * Overwritten by setGeofenceData when the geofence is a home geofence; otherwise keeps the
     * builder value, which defaults to 0.
     */
    public long homeId;
    public boolean beaconConfigEnabled;
    public JsonObject deviceDataJson;
    public final int batteryLevel;
    public final boolean deviceBluetoothEnabled;

    @Nullable
    public Location location;
    @Nullable
    public BringgGeofence geofence;
    @Nullable
    public final ChargingState chargingState;


    @Nullable
    public final NetworkState networkState;

    /**
     * The builder has no field for this, so it is 0 after construction until setTotalAlgorithmRun
     * is called; toJson always writes it.
     */
    public long totalAlgorithmRun;

    /**
     * Order matters here: transitionType, taskId, waypointId and homeId are first copied from the
     * builder and then setGeofenceData may replace them. For example, a builder with
     * transitionType 1 and a task geofence whose transition type is 2 yields transitionType 2.
     * Location, JsonObject and the other object fields are stored by reference, so later changes
     * to them show through this snapshot.
     */
    public SmartAlertData(final Builder builder) {
        this.taskId = builder.taskId;
        this.waypointId = builder.waypointId;
        this.transitionType = builder.transitionType;
        this.triggerType = builder.triggerType;
        this.originallyTriggeredBy = builder.originallyTriggeredBy;
        this.triggeredTs = builder.triggeredTs;
        this.homeId = builder.homeId;
        this.batteryLevel = builder.batteryLevel;
        this.chargingState = builder.chargingState;
        this.deviceBluetoothEnabled = builder.deviceBluetoothEnabled;
        this.networkState = builder.networkState;
        this.distance = builder.distance;
        this.location = builder.location;
        this.activityData = builder.activityData;
        // Without a builder geofence, geofence stays null and the ids and transition type keep
        // their builder values.
        if (builder.geofence != null) {
            setGeofenceData(builder.geofence);
        }
        this.beaconConfigEnabled = builder.beaconConfigEnabled;
        this.carBluetoothConnectionState = builder.detectedInCar;
        this.lastConnectedToChargerTs = builder.lastConnectedToChargerAt;
        this.lastDisconnectedFromChargerTs = builder.lastDisconnectedToChargerAt;
        this.deviceDataJson = builder.deviceDataJson;
        this.checkChargerState = builder.checkChargerState;
    }

    public int getCurrentActivity() {
        // Falls back to DetectedActivity.UNKNOWN when no activity data exists, so callers and
        // toJson always get a valid activity code.
        return activityData != null ? activityData.getCurrentActivity() : DetectedActivity.UNKNOWN;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public int getOriginallyTriggeredBy() {
        return originallyTriggeredBy;
    }

    public int getActivityConfidence() {
        // Returns 0 when there is no activity data, which reads as no confidence.
        return activityData == null ? 0 : activityData.getConfidence();
    }

    public long getTimeOfLastActivityChanged() {
        return activityData == null ? 0 : activityData.getTimeOfLastActivityChanged();
    }

    /**
     * May be null when no fix was available; setLocation can fill it in after building.
     */
    public @Nullable
    Location getLocation() {
        return location;
    }

    public SmartAlertActivityData getActivityData() {
        return activityData;
    }

    public long getTaskId() {
        return taskId;
    }

    public long getWaypointId() {
        return waypointId;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public int getTransitionType() {
        return transitionType;
    }

    /**
     * Null unless a geofence was given to the builder or setGeofenceData was called.
     */
    public BringgGeofence getGeofence() {
        return geofence;
    }

    public long getTriggeredTs() {
        return triggeredTs;
    }

    public boolean isBeaconConfigEnabled() {
        return beaconConfigEnabled;
    }

    public long getHomeId() {
        return homeId;
    }

    /**
     * Stored only for reporting; toJson writes it under the total_algorithm_run key.
     */
    public void setTotalAlgorithmRun(final long totalAlgorithmRun) {
        this.totalAlgorithmRun = totalAlgorithmRun;
    }

    public long getTotalAlgorithmRun() {
        return totalAlgorithmRun;
    }

    public void setTriggeredTs(final long triggeredTs) {
        this.triggeredTs = triggeredTs;
    }

    public void setBeaconConfigEnabled(final boolean beaconConfigEnabled) {
        this.beaconConfigEnabled = beaconConfigEnabled;
    }

    public int getCarBTConnectionState() {
        return carBluetoothConnectionState;
    }

    public long getLastConnectedToChargerTs() {
        return lastConnectedToChargerTs;
    }

    public long getLastDisconnectedFromChargerTs() {
        return lastDisconnectedFromChargerTs;
    }

    public boolean shouldCheckChargerState() {
        return checkChargerState;
    }

    public JsonObject getDeviceDataJson() {
        return deviceDataJson;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public boolean isDeviceBluetoothEnabled() {
        return deviceBluetoothEnabled;
    }

    public @Nullable
    ChargingState getChargingState() {
        return chargingState;
    }

    public @Nullable
    NetworkState getNetworkState() {
        return networkState;
    }

    /**
     * The argument must not be null, since its methods are called at once. The isTaskGeofence and
     * isHomeGeofence checks pick the cast, so those flags must match the runtime class or the cast
     * throws ClassCastException. A geofence that is neither kind leaves taskId, waypointId and
     * homeId unchanged.
     */
    public void setGeofenceData(final BringgGeofence geofenceData) {
        if (geofenceData.isTaskGeofence()) {
            final TaskGeofence taskGeofence = (TaskGeofence) geofenceData;
            this.taskId = taskGeofence.getTaskId();
            this.waypointId = taskGeofence.getWayPointId();
        } else if (geofenceData.isHomeGeofence()) {
            final HomeGeofence homeGeofence = (HomeGeofence) geofenceData;
            this.homeId = homeGeofence.getHomeId();
        }
        // Runs for every geofence kind, so the geofence's transition type always replaces the one
        // passed to the builder.
        this.transitionType = geofenceData.getTransitionType();
        this.geofence = geofenceData;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints location, activity, ids, trigger and charger timestamps and network state;
        // battery level, charging state, device Bluetooth flag and totalAlgorithmRun are left out.
        return "SmartAlertData{" +
                "location = " + (location == null ? "null " : (location.getLatitude() + "," + location.getLongitude())) +
                ", locationTs = " + (location == null ? "null" : location.getTime()) +
                ", locationProvider = " + (location == null ? "null" : location.getProvider()) +
                ", accuracy = " + (location == null ? "null" : location.getAccuracy()) +
                ", activityData = " + (activityData == null ? "null" : activityData.toString()) +
                ", taskId = " + taskId +
                ", waypointId = " + waypointId +
                ", transitionType = " + transitionType +
                ", distance = " + distance +
                ", geofence = " + (geofence == null ? "null" : geofence.toString()) +
                ", triggered_ts = " + triggeredTs +
                ", triggerType = " + triggerType +
                ", originallyTriggeredBy = " + originallyTriggeredBy +
                ", beaconConfigEnabled = " + beaconConfigEnabled +
                ", carBluetoothConnectionState = " + carBluetoothConnectionState +
                ", lastConnectedToChargerAt = " + lastConnectedToChargerTs +
                ", lastDisconnectedFromChargerAt = " + lastDisconnectedFromChargerTs +
                ", deviceDataJson = " + deviceDataJson +
                ", homeId = " + homeId +
                ", checkChargerState = " + checkChargerState +
                ", networkState = " + networkState +
                '}';
    }

    /**
     * Builds a new JsonObject on each call from the current field values, so changes made by the
     * setters after construction show up. Location keys appear only when location is non-null; for
     * latitude 32.1 and longitude 34.8 the location property is the string "32.1,34.8". Activity
     * keys appear only when activityData is non-null.
     */
    public JsonObject toJson() {
        final JsonObject object = new JsonObject();
        if (location != null) {
            object.addProperty(SmartAlertData.PARAM_NAME_LOCATION_LAT_LNG, location.getLatitude() + "," + location.getLongitude());
            object.addProperty(SmartAlertData.PARAM_NAME_LOCATION_TS, location.getTime());
            object.addProperty(SmartAlertData.PARAM_NAME_LOCATION_ACCURACY, location.getAccuracy());
            object.addProperty(SmartAlertData.PARAM_NAME_LOCATION_PROVIDER, location.getProvider());
            object.addProperty(SmartAlertData.PARAM_NAME_LOCATION_ALTITUDE, location.getAltitude());
            object.addProperty(SmartAlertData.PARAM_NAME_LOCATION_SPEED, location.getSpeed());
        }

        if (activityData != null) {
            object.addProperty(SmartAlertData.PARAM_NAME_ACTIVITY_CONFIDENCE, getActivityConfidence());
            object.addProperty(SmartAlertData.PARAM_NAME_ACTIVITY_CHANGED, getTimeOfLastActivityChanged());
            object.addProperty(SmartAlertData.PARAM_NAME_CURRENT_ACTIVITY, getCurrentActivity());
        }
        // These scalar fields are written on every call, even when they are still 0 or false.
        object.addProperty(SmartAlertData.PARAM_NAME_DISTANCE, distance);
        object.addProperty(SmartAlertData.PARAM_NAME_TRIGGER_TYPE, triggerType);
        object.addProperty(SmartAlertData.PARAM_NAME_ORIGINALLY_TRIGGERED_BY, originallyTriggeredBy);
        object.addProperty(SmartAlertData.PARAM_NAME_DETECTED_IN_CAR, carBluetoothConnectionState);
        object.addProperty(SmartAlertData.PARAM_NAME_LAST_CONNECTED_TO_CHARGER, lastConnectedToChargerTs);
        object.addProperty(SmartAlertData.PARAM_NAME_LAST_DISCONNECTED_FROM_CHARGER, lastDisconnectedFromChargerTs);
        object.addProperty(SmartAlertData.PARAM_NAME_BEACON_CONFIGURED, beaconConfigEnabled);
        object.addProperty(SmartAlertData.PARAM_NAME_CHECK_CHARGER_STATE, checkChargerState);
        object.addProperty(SmartAlertData.PARAM_NAME_DEVICE_BLUETOOTH_ENABLED, deviceBluetoothEnabled);
        object.addProperty(SmartAlertData.PARAM_NAME_TRANSITION_TYPE, transitionType);
        object.addProperty(SmartAlertData.PARAM_NAME_TOTAL_ALGORITHM_RUN, totalAlgorithmRun);
        object.addProperty(SmartAlertData.PARAM_NAME_TRIGGERED_TS, triggeredTs);
        object.addProperty(SmartAlertData.PARAM_NAME_BATTERY_LEVEL, batteryLevel);

        // Charging and network states are nested as JSON text strings, not as child objects, so
        // readers must parse those values a second time.
        if (chargingState != null) {
            object.addProperty(SmartAlertData.PARAM_NAME_CHARGING_STATE, chargingState.toJson().toString());
        }
        if (networkState != null) {
            object.addProperty(SmartAlertData.PARAM_NAME_CONNECTIVITY_STATE, networkState.toJson().toString());
        }
        // Uses add rather than addProperty so the device data stays a nested object; Gson stores a
        // null deviceDataJson as JSON null.
        object.add(SmartAlertData.PARAM_NAME_DEVICE_DATA, deviceDataJson);
        return object;
    }

    public void setTransitionType(final int transitionType) {
        this.transitionType = transitionType;
    }

    /**
     * Equality rests only on taskId, waypointId, transitionType, triggerType, triggeredTs and
     * homeId; two snapshots with different locations or battery readings but the same values for
     * these compare equal. The getClass check keeps a subclass instance from ever equaling a base
     * instance.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SmartAlertData that = (SmartAlertData) o;

        if (taskId != that.taskId) return false;
        if (waypointId != that.waypointId) return false;
        if (transitionType != that.transitionType) return false;
        if (triggerType != that.triggerType) return false;
        if (triggeredTs != that.triggeredTs) return false;
        return homeId == that.homeId;

    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal objects hash alike. Each long is folded as
        // (int)(v ^ (v >>> 32)); for taskId 0x100000005 this is 0x100000005 ^ 0x1 = 0x100000004,
        // which truncates to 4.
        int result = (int) (taskId ^ (taskId >>> 32));
        result = 31 * result + (int) (waypointId ^ (waypointId >>> 32));
        result = 31 * result + transitionType;
        result = 31 * result + triggerType;
        result = 31 * result + (int) (triggeredTs ^ (triggeredTs >>> 32));
        result = 31 * result + (int) (homeId ^ (homeId >>> 32));
        return result;
    }

    /**
     * <P>
     * Builder class to create SMartAlertData
     * </P>
     * <p>
     * <p>
     * Used <B>Builder pattern</B>!
     * </p>
     *
     * @see SmartAlertData
     */
    public static class Builder {
        /**
         * Public fields start at 0, false or null, and any that are never set reach the snapshot
         * with those defaults.
         */
        public long taskId;
        public long waypointId;
        public float distance;
        public int transitionType;


        public long triggeredTs;
        public int triggerType;
        public int originallyTriggeredBy;
        public long homeId;
        public int batteryLevel;

        public boolean beaconConfigEnabled;
        public int detectedInCar;
        public long lastConnectedToChargerAt;
        public long lastDisconnectedToChargerAt;
        public JsonObject deviceDataJson;
        public boolean deviceBluetoothEnabled;
        public boolean checkChargerState;

        public Location location;
        public ChargingState chargingState;
        public NetworkState networkState;
        public SmartAlertActivityData activityData;
        /**
         * Not copied straight into the snapshot; the constructor passes it to setGeofenceData,
         * which also derives ids and transition type from it.
         */
        public BringgGeofence geofence;

        /**
         * locations builder
         *
         * @param location to insert
         * @return SmartAlert builder object
         */
        public Builder location(Location location) {
            // Each setter stores its value and returns the same builder so calls can be chained
            // before build.
            this.location = location;
            return this;
        }

        public Builder batteryLevel(int batteryLevel) {
            this.batteryLevel = batteryLevel;
            return this;
        }

        public Builder chargingState(ChargingState chargingState) {
            this.chargingState = chargingState;
            return this;
        }

        /**
         * taskId builder
         *
         * @param taskId to insert
         * @return SmartAlert builder object
         */
        public Builder taskId(long taskId) {
            this.taskId = taskId;
            return this;
        }

        /**
         * waypointId builder
         *
         * @param waypointId to insert
         * @return SmartAlert builder object
         */
        public Builder waypointId(long waypointId) {
            this.waypointId = waypointId;
            return this;
        }

        /**
         * distance builder
         *
         * @param distance to insert
         * @return SmartAlert builder object
         */
        public Builder distance(float distance) {
            this.distance = distance;
            return this;
        }

        /**
         * transitionType builder
         *
         * @param transitionType to insert
         * @return SmartAlert builder object
         */
        public Builder transitionType(int transitionType) {
            // Replaced at construction by the geofence's own transition type when a geofence is
            // also set.
            this.transitionType = transitionType;
            return this;
        }

        /**
         * activityData builder
         *
         * @param activityData to insert
         * @return SmartAlert builder object
         */
        public Builder activityData(SmartAlertActivityData activityData) {
            this.activityData = activityData;
            return this;
        }

        /**
         * geofence builder
         *
         * @param geofence to insert
         * @return SmartAlert builder object
         */
        public Builder geofence(BringgGeofence geofence) {
            this.geofence = geofence;
            return this;
        }

        /**
         * triggeredTs builder
         *
         * @param triggeredTs to insert
         * @return SmartAlert builder object
         */
        public Builder triggeredTs(long triggeredTs) {
            this.triggeredTs = triggeredTs;
            return this;
        }

        public Builder triggerType(int triggerType) {
            this.triggerType = triggerType;
            return this;
        }

        public Builder beaconConfigEnabled(boolean beaconConfigEnabled) {
            this.beaconConfigEnabled = beaconConfigEnabled;
            return this;
        }

        /**
         * Stored as carBluetoothConnectionState in the snapshot.
         */
        public Builder detectedInCar(int detectedInCar) {
            this.detectedInCar = detectedInCar;
            return this;
        }

        public Builder lastConnectedToChargerAt(long lastConnectedToChargerAt) {
            this.lastConnectedToChargerAt = lastConnectedToChargerAt;
            return this;
        }

        /**
         * The value passed in becomes lastDisconnectedFromChargerTs in the snapshot.
         */
        public Builder lastDisconnectedToChargerAt(long lastConnectedToChargerAt) {
            this.lastDisconnectedToChargerAt = lastConnectedToChargerAt;
            return this;
        }

        public Builder deviceDataJson(JsonObject deviceDataJson) {
            this.deviceDataJson = deviceDataJson;
            return this;
        }

        public Builder homeId(long homeId) {
            this.homeId = homeId;
            return this;
        }

        public Builder checkChargerState(boolean checkChargerState) {
            this.checkChargerState = checkChargerState;
            return this;
        }

        public Builder deviceBluetoothEnabled(boolean deviceBluetoothEnabled) {
            this.deviceBluetoothEnabled = deviceBluetoothEnabled;
            return this;
        }

        public Builder networkState(NetworkState networkState) {
            this.networkState = networkState;
            return this;
        }

        public Builder originallyTriggeredBy(int originallyTriggeredBy) {
            this.originallyTriggeredBy = originallyTriggeredBy;
            return this;
        }

        /**
         * build method. creates SmartAlert object from builder variables
         */
        public SmartAlertData build() {
            // Creates a new snapshot on each call; the builder keeps its values, so it can be
            // built again, and both snapshots then share the same object references.
            return new SmartAlertData(this);
        }
    }


}
