package evlaria.location.regiondetection;

import evlaria.location.geofence.BringgGeofence;

/**
 * Enter and exit triggers take a smart alert trigger type (SmartAlert.TRIGGER_TYPE_*), while
 * removal uses string ids.
 */
public interface RegionMonitor {
    void addMonitoredRegion(MonitoredRegion monitoredRegion);

    void onTriggerForEnterRegion(short triggerType);

    void onGeofenceRemoved(String id);

    void onTriggerForExitRegion(short triggerType);

    void onGeofenceTriggered(BringgGeofence bringgGeofence);
}
