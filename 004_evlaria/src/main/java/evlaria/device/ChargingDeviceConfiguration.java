/*
 * Tracks whether the device is on external power and asks for a report when that changes.
 * startTracking stores the worker handler, registers powerReceiver for power connect and
 * disconnect broadcasts, then seeds state from the sticky battery status. Both the seed and the
 * receiver go through setState, which schedules a report only when the value differs. toJson and
 * toString render state as "charging", "unplugged" or "unknown".
 */
package evlaria.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import evlaria.logging.BringgLog;

public class ChargingDeviceConfiguration extends DeviceConfiguration {
    private static final String LOG_TAG = "ChargingDeviceConfiguration";

    public static final int CHARGING = 1;

    public static final int UNPLUGGED = 2;

    public final Context context;

    /**
     * Holds CHARGING, UNPLUGGED, or -1 before the first reading; -1 renders as "unknown".
     */
    public int state = -1;

    public ChargingDeviceConfiguration(Context context, DeviceConfigurationReporterApi deviceConfigurationReporter) {
        super(deviceConfigurationReporter);
        this.context = context;
    }

    public void setState(int state){
        if(this.state != state) {
            this.state = state;
            scheduleReport();
        }
    }

    @Override
    public void startTracking(@NonNull Handler handler) {
        super.startTracking(handler);
        // The same receiver is registered under two filters, and the single unregisterReceiver
        // call in stopTracking removes both registrations.
        context.registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        context.registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        // Null when no battery status was available; state is then left untouched until a power
        // broadcast arrives.
        Boolean charging = checkCharging();
        if(charging != null) {
            setState(charging ? CHARGING : UNPLUGGED);
        }
    }

    @Override
    public void stopTracking() {
        context.unregisterReceiver(powerReceiver);
        super.stopTracking();
    }

    /**
     *
     * @return
     * TRUE - charging
     * FALSE - UNPLUGGED
     * NULL registerReceiver return null
     */
    private Boolean checkCharging(){
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing; the call only returns the last sticky battery
        // broadcast, or null.
        Intent batteryStatus = context.registerReceiver(null, intentFilter);
        if(batteryStatus == null) {
            BringgLog.error(LOG_TAG, "ACTION_BATTERY_CHANGED registerReceiver return null");
            return null;
        }
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging. Any other status, including -1 when the extra is
        // missing, reads as unplugged.
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()))
                setState(CHARGING);
            else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction()))
                setState(UNPLUGGED);
            BringgLog.info(LOG_TAG, intent != null && intent.getAction() != null ? intent.getAction() : "action = null");
        }
    };

    @Override
    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("battery_mode", state==CHARGING ? "charging" : (state==UNPLUGGED?"unplugged":"unknown"));
        return object;
    }

    @Override
    public String toString() {
        return "battery_mode:" + (state==CHARGING ? "charging" : (state==UNPLUGGED?"unplugged":"unknown"));
    }

    @Override
    public boolean needReport() {
        return true;
    }
}
