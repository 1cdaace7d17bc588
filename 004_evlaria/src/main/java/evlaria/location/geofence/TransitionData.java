/*
 * Abstract pairing of a BringgGeofence with the SmartAlertData that detected its transition.
 * Geometry and transition type are read from the geofence, while device-state getters such as
 * battery, activity, location, charging and network state are forwarded to the alert data.
 * Subclasses decide whether the event is a home transition and supply its event name. Trigger
 * types are mapped to numeric action codes, which addEventParams turns into names for event
 * reports.
 */
package evlaria.location.geofence;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.Geofence;

import evlaria.connection.NetworkState;
import evlaria.controllers.monitored_objects.ChargingState;
import evlaria.location.regiondetection.SmartAlert;
import evlaria.location.regiondetection.SmartAlertData;
import evlaria.location.reporting.TransitionDataProvider;
import evlaria.reporting.EventReport;
import evlaria.reporting.TransitionEventTranslator;

public abstract class TransitionData implements TransitionDataProvider {
    @NonNull public final BringgGeofence geofence;
    @NonNull public final SmartAlertData alertData;

    public TransitionData(@NonNull BringgGeofence geofence, @NonNull SmartAlertData alertData) {
        this.geofence = geofence;
        this.alertData = alertData;
    }

    public String getRequestId() {
        return geofence.getRequestId();
    }

    public int getTransitionType() {
        return geofence.getTransitionType();
    }

    public double getLatitude() {
        return geofence.getLatitude();
    }

    public double getLongitude() {
        return geofence.getLongitude();
    }

    /**
     * With the Play services constants, enter is 1 and exit is 2, so TaskGeofenceGenerator's
     * check-in type 1 reads as an enter transition and check-out type 2 as an exit.
     */
    public boolean isEnterTransition() {
        return getTransitionType() == Geofence.GEOFENCE_TRANSITION_ENTER;
    }

    public boolean isExitTransition() {
        return getTransitionType() == Geofence.GEOFENCE_TRANSITION_EXIT;
    }

    public long getTotalAlgorithmRun() {
        return alertData.getTotalAlgorithmRun();
    }

    public boolean isBeaconConfigEnabled() {
        return alertData.isBeaconConfigEnabled();
    }

    /**
     * The current trigger is what fired now. The original trigger, read from a separate alert-data
     * field, is what first set off the detection. Both pass through the same mapping.
     */
    public int getCurrentTriggerActionType() {
        return toTriggerActionType(alertData.getTriggerType());
    }

    public int getOriginalTriggerActionType() {
        return toTriggerActionType(alertData.getOriginallyTriggeredBy());
    }

    @Override
    public int getCarBTConnectionState() {
        return alertData.getCarBTConnectionState();
    }

    @Override
    public int getCurrentActivity() {
        return alertData.getCurrentActivity();
    }

    @Override
    public int getBatteryLevel() {
        return alertData.getBatteryLevel();
    }

    @Nullable
    @Override
    public Location getLocation() {
        return alertData.getLocation();
    }

    @Nullable
    @Override
    public ChargingState getChargingState() {
        return alertData.getChargingState();
    }

    @Nullable
    @Override
    public NetworkState getNetworkState() {
        return alertData.getNetworkState();
    }

    @NonNull
    @Override
    public String getTransitionEventName() {
        // Passes this whole object to the translator, so the name can depend on any getter here or
        // in subclasses.
        return TransitionEventTranslator.getTransitionEventName(this);
    }

    public long getTriggeredTs() {
        return alertData.getTriggeredTs();
    }

    @Override
    public void addEventParams(@NonNull EventReport.Builder eventBuilder) {
        eventBuilder
                .put("Triggered By", TransitionEventTranslator.getTriggerName(getCurrentTriggerActionType()))
                .put("Originally Triggered By", TransitionEventTranslator.getTriggerName(getOriginalTriggerActionType()))
                .put("Algorithm Runtime Millis", getTotalAlgorithmRun());
    }

    @Override
    public abstract boolean isHomeTransition();

    @NonNull
    @Override
    public abstract String getEventName();

    // maps a smart alert trigger type to a trigger action type
    public final int toTriggerActionType(int smartAlertTriggerType) {
        switch (smartAlertTriggerType) {
            case SmartAlert.TRIGGER_TYPE_GEOFENCE:
                return 1;
            case SmartAlert.TRIGGER_TYPE_ACTIVITY:
                return 6;
            case SmartAlert.TRIGGER_TYPE_LOCATION:
                return 10;
            case SmartAlert.TRIGGER_TYPE_CAR_BLUETOOTH:
                return 8;
            case SmartAlert.TRIGGER_TYPE_CHARGER:
                return 9;
            case SmartAlert.TRIGGER_TYPE_VERIFICATION:
                return 4;
            default:
                return -1;
        }
    }
}
