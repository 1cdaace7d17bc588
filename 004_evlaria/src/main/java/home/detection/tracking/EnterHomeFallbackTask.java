package home.detection.tracking;

import evlaria.location.home.HomeBaseGeofenceManager;
import evlaria.models.Home;

import java.util.TimerTask;

/**
 * Fires when a home's geofence was entered and no beacon confirmed the arrival in time: the
 * pending fallback is then reported as got home.
 */
public class EnterHomeFallbackTask extends TimerTask {
    public final HomeBaseGeofenceManager manager;
    public final Home home;
    public final long triggeredTs;
    public final long algorithmRunTs;

    public EnterHomeFallbackTask(HomeBaseGeofenceManager manager, Home home, long triggeredTs, long algorithmRunTs) {
        this.manager = manager;
        this.home = home;
        this.triggeredTs = triggeredTs;
        this.algorithmRunTs = algorithmRunTs;
    }

    @Override
    public void run() {
        manager.cancelEnterHomeFallbackTimer(home.getId(), true, triggeredTs, algorithmRunTs);
    }
}
