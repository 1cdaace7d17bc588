package evlaria.location.regiondetection;

import androidx.annotation.NonNull;

import evlaria.location.geofence.TaskGeofence;
import evlaria.location.regiondetection.rules.GeofenceRule;

/**
 * <P>
 * Monitor interface of smart alert. Listens to
 * different smart alert events
 * </P>
 *
 * @see SmartAlert.Reporter
 */
public interface SmartAlertMonitor {
    /**
     * geofenceType is passed as a short alongside the geofence. Every callback in this interface
     * receives a TaskGeofence, so home geofences are not reported through it.
     */
    void onAlertCanceled(@NonNull TaskGeofence taskGeofence, short geofenceType);

    void onAlertTriggered(@NonNull TaskGeofence taskGeofence, short geofenceType);

    /**
     * The reporter is handed over with the handled data.
     */
    void onAlertHandled(@NonNull TaskGeofence geofence, short geofenceType, @NonNull SmartAlertData data, @NonNull SmartAlert.Reporter reporter);

    void onRuleTriggered(@NonNull TaskGeofence locationData, @NonNull GeofenceRule rule);
}
