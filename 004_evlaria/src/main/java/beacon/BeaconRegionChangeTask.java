/*
 * A timer task that delivers a delayed beacon region change to the listener while holding the
 * listener's lock. This makes clearing the pending flags and making the report one step for any
 * other code that synchronizes on that lock.
 */
package beacon;

import evlaria.location.beacon.BringgBeaconEventListener;
import evlaria.logging.BringgLog;
import evlaria.models.Home;

import java.util.TimerTask;

public class BeaconRegionChangeTask extends TimerTask {
    public final BringgBeaconEventListener listener;
    public final int type;
    public final String beaconId;
    public final Home home;

    public BeaconRegionChangeTask(BringgBeaconEventListener listener, int type, String beaconId, Home home) {
        this.listener = listener;
        this.type = type;
        this.beaconId = beaconId;
        this.home = home;
    }

    @Override
    public void run() {
        synchronized (listener.lock) {
            BringgLog.debug("beaconEventListener", "reportBeaconRegionChanged, type: " + type + " beaconId: " + beaconId);

            listener.reportPending = false;

            listener.reportRegionChange(home, type, beaconId);
            // Cleared only after the report, so the task reference stays set while
            // reportRegionChange runs.
            listener.pendingReport = null;
        }
    }
}
