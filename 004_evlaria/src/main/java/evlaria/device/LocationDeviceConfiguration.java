/*
 * Tracks the system location mode setting and asks for a report when it changes. startTracking
 * stores the worker handler, registers locationReceiver for provider changes and reads the mode
 * once. The receiver ignores the broadcast's contents and simply reads the setting again. setState
 * schedules a report only when the value differs, and toJson and toString name the mode through
 * stateName.
 */
package evlaria.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import evlaria.logging.BringgLog;

public class LocationDeviceConfiguration extends DeviceConfiguration {
    private static final String LOG_TAG = "LocationDeviceConfiguration";

    public final Context context;

    /**
     * Holds a Settings.Secure.LOCATION_MODE value. It is -1 before the first read, so reading any
     * of the four named modes in startTracking counts as a change and schedules a report.
     */
    public int state = -1;

    public LocationDeviceConfiguration(Context context, DeviceConfigurationReporterApi deviceConfigurationReporter) {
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
        context.registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        setState(getLocationMode());
    }

    public int getLocationMode(){
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            // If the setting is missing, the mode stays LOCATION_MODE_OFF and is reported as
            // "mode_off".
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            BringgLog.error(LOG_TAG, "getLocationMode() error:" + e.getMessage());
        }
        return locationMode;
    }

    @Override
    public void stopTracking() {
        context.unregisterReceiver(locationReceiver);
        super.stopTracking();
    }

    @Override
    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("location_services", stateName(state));
        // gps is true only in high accuracy mode; sensors-only and battery-saving modes report
        // false.
        object.addProperty("gps", state==Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        return object;
    }

    @Override
    public String toString() {
        return "location_services:" + stateName(state);
    }

    @Override
    public boolean needReport() {
        return true;
    }

    public BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setState(getLocationMode());
        }
    };

    public final String stateName(int state){
        switch (state){
            case Settings.Secure.LOCATION_MODE_OFF:
                return "mode_off";
            case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                return "battery_saving";
            case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                return "high_accuracy";
            case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                return "sensors_only";
            default:
                // Covers -1 and any mode value not listed above.
                return UNKNOWN;
        }
    }

}
