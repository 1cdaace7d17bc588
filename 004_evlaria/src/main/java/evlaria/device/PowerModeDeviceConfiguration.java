/*
 * Follows the system battery-saver state as an int code (1 on, 2 off, -1 unknown) and reports it
 * as "on", "off" or "unknown". `startTracking` registers a broadcast receiver for power-save
 * changes and then reads the current state. Both the initial read and the receiver use the same
 * compare-then-schedule step, so a report is scheduled only when the code actually changes.
 * `stopTracking` unregisters the receiver and clears the handler, so it belongs after
 * `startTracking`.
 */
package evlaria.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import evlaria.logging.BringgLog;

public class PowerModeDeviceConfiguration extends DeviceConfiguration {

    public final Context context;

    // 1 = on, 2 = off, -1 = unknown
    public int powerMode = -1;

    public PowerModeDeviceConfiguration(Context context, DeviceConfigurationReporterApi deviceConfigurationReporter) {
        super(deviceConfigurationReporter);
        this.context = context;
    }

    @Override
    public void startTracking(@NonNull Handler looperHandler) {
        handler = looperHandler;
        // The receiver is registered before the first read, so a change that lands between the two
        // still reaches it.
        context.registerReceiver(powerSaveReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        Boolean isPowerSaveMode = isPowerSaveMode();
        // If the `PowerManager` is unavailable, `powerMode` stays -1 ("unknown") and no report is
        // scheduled, but the receiver remains registered.
        if (isPowerSaveMode == null) return;
        int mode = isPowerSaveMode ? 1 : 2;
        // Because `powerMode` starts at -1, the first successful read always differs and schedules
        // a report: saver on gives mode 1, and -1 != 1. A later call with an unchanged state
        // schedules nothing.
        if (powerMode != mode) {
            powerMode = mode;
            scheduleReport();
        }
    }

    /**
     * Returns a boxed `Boolean` so that null can signal a missing service; callers must null-check
     * before unboxing.
     */
    public Boolean isPowerSaveMode() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            BringgLog.error("PowerModeDeviceConfiguration", "powerManager = null");
            return null;
        }
        return powerManager.isPowerSaveMode();
    }

    @Override
    public void stopTracking() {
        // `unregisterReceiver` throws `IllegalArgumentException` for a receiver that is not
        // registered; the `isActive()` check decides whether the call is made.
        if (isActive()) {
            context.unregisterReceiver(powerSaveReceiver);
        }
        handler = null;
    }

    @Override
    public JsonObject toJson() {
        JsonObject ans = new JsonObject();
        // Uses the same code-to-text mapping as `toString`, so any change to the codes must be
        // made in both places.
        ans.addProperty("power_saving_mode", powerMode == 1 ? "on" : powerMode == 2 ? "off" : "unknown");
        return ans;
    }

    @NonNull
    @Override
    public String toString() {
        return "power_saving_mode:" + (powerMode == 1 ? "on" : powerMode == 2 ? "off" : "unknown");
    }

    @Override
    public boolean needReport() {
        return true;
    }

    /**
     * Held as a final field so that the same instance is both registered and unregistered.
     */
    public final BroadcastReceiver powerSaveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // `getAction()` may return null, and switching on a null `String` throws a
            // `NullPointerException`; `isEmpty` catches both null and "".
            if (TextUtils.isEmpty(intent.getAction())) {
                BringgLog.error("PowerModeDeviceConfiguration", "onReceive() intent.getAction is empty");
                return;
            }
            BringgLog.info("PowerModeDeviceConfiguration", intent.getAction());
            // Only the power-save action is handled; any other action falls through with no
            // effect.
            switch (intent.getAction()) {
                case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED:
                    Boolean isPowerSaveMode = isPowerSaveMode();
                    if (isPowerSaveMode == null) break;
                    int mode = isPowerSaveMode ? 1 : 2;
                    if (powerMode != mode) {
                        powerMode = mode;
                        scheduleReport();
                    }
                    break;
            }
        }
    };
}
