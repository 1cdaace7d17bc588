package evlaria.location.regiondetection;

import evlaria.location.geofence.BringgGeofence;

/**
 * Enter and exit triggers use short region ids, while removal uses string ids.
 */
public interface RegionMonitor {
    void addMonitoredRegion(MonitoredRegion monitoredRegion);

    void onTriggerForEnterRegion(short regionId);

    void onGeofenceRemoved(String id);

    void onTriggerForExitRegion(short regionId);

    void onGeofenceTriggered(BringgGeofence bringgGeofence);
}
