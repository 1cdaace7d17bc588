/*
 * TimerTask that, when run, records a geofence_fallback event for its start and end times. It then
 * declares the home left if the manager's last exit time is later than its last enter time.
 * Otherwise it pushes an exit-region trigger to the region monitor and to every debugging
 * listener.
 */
package app.location.home;

import evlaria.location.DebuggingHomeDetectionListener;
import evlaria.location.home.HomeBaseGeofenceManager;
import evlaria.location.regiondetection.RegionMonitor;
import evlaria.logging.BringgLog;
import evlaria.models.Home;

import java.util.TimerTask;

public class HomeFallbackTask extends TimerTask {

    public final Home home;
    public final long startTimeMillis;
    public final long endTimeMillis;
    public final HomeBaseGeofenceManager manager;

    public HomeFallbackTask(HomeBaseGeofenceManager manager, Home home, long startTime, long endTime) {
        this.manager = manager;
        this.home = home;
        this.startTimeMillis = startTime;
        this.endTimeMillis = endTime;
    }

    @Override
    public void run() {
        BringgLog.info("HomeGeofenceManager",
                "onGotHomeFallbackTriggered() called with: home id = [" + home.getId() + "]");
        manager.reportHomeEvent("HomeGeofenceManager", home, "geofence_fallback", startTimeMillis, endTimeMillis);
        long exitTimeMillis = manager.getLastExitTimeMillis(home);
        // Equal exit and enter times count as not left; onLeftHome receives the stored exit time,
        // not the current time.
        if (exitTimeMillis > manager.getLastEnterTimeMillis(home)) {
            manager.onLeftHome("gotHomeFallback", home, exitTimeMillis, 0L);
        } else {
            RegionMonitor regionMonitor = manager.regionMonitor;
            // When the region monitor is null, only the debugging listeners receive the trigger.
            if (regionMonitor != null) {
                regionMonitor.onTriggerForExitRegion((short) 1);
            }
            for (DebuggingHomeDetectionListener listener : manager.debuggingListeners) {
                listener.onTriggerForExitRegion((short) 1);
            }
        }
    }
}
