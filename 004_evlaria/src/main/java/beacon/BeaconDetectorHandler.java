/*
 * Runs on the main looper and, for a message with what 5 carrying a beacon id, calls the
 * detector's onRegionExit unless that beacon was entered within the last regionExitPeriodSeconds.
 */
package beacon;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import evlaria.location.beacon.BeaconDetector;

import java.lang.ref.WeakReference;

public class BeaconDetectorHandler extends Handler {
    @NonNull
    public final WeakReference<BeaconDetector> detector;

    public BeaconDetectorHandler(@NonNull BeaconDetector detector) {
        super(Looper.getMainLooper());
        this.detector = new WeakReference<>(detector);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 5:
                BeaconDetector beaconDetector = detector.get();
                if(beaconDetector == null)
                    return;
                final String beaconId = (String) msg.obj;
                Long lastRegionEnter = beaconDetector.regionEnterTimes.get(beaconId);
                // Elapsed milliseconds become fractional seconds. For example, with a 30 second
                // period an enter 12,500 ms ago gives 12.5 < 30, so the exit is skipped; a missing
                // enter time always allows the exit.
                boolean regionEntered = lastRegionEnter != null && (((double)(System.currentTimeMillis() - lastRegionEnter)) / 1000) < beaconDetector.regionExitPeriodSeconds;
                if (!regionEntered) {
                    beaconDetector.onRegionExit(beaconId);
                }
                break;
        }
    }
}
