/*
 * Tracks whether the Bluetooth adapter is on or off and asks for a report each time that value
 * changes. startTracking stores the worker handler, registers stateReceiver for adapter state
 * broadcasts and seeds state from the default adapter. Both the seed and later broadcasts go
 * through setState, which schedules a report only on a real change. stopTracking unregisters the
 * receiver that startTracking registered, so it must follow startTracking.
 */
package evlaria.device;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import evlaria.logging.BringgLog;

public class BluetoothDeviceConfiguration extends DeviceConfiguration {
    private static final String LOG_TAG = "BluetoothDeviceConfiguration";

    public final Context context;

    /**
     * Holds BluetoothAdapter.STATE_ON or STATE_OFF once known. It is -1 until then, which toJson
     * and toString render as "unavailable".
     */
    public int state = -1;

    public BluetoothDeviceConfiguration(Context context, DeviceConfigurationReporterApi reporterApi) {
        super(reporterApi);
        this.context = context;
    }

    @Override
    public void startTracking(@NonNull Handler handler) {
        super.startTracking(handler);
        context.registerReceiver(stateReceiver,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Falls back to the current value when there is no adapter, as on a device without
        // Bluetooth. In that case nothing is set and state stays -1.
        int adapterState = state;
        if(adapter != null){
            adapterState = adapter.getState();
        }else {
            BringgLog.error(LOG_TAG, "startTracking() BluetoothAdapter.getDefaultAdapter() is NULL");
        }
        // Transitional states such as STATE_TURNING_ON are not stored, so only the two settled
        // values reach setState, just as in the receiver's switch.
        if(adapterState == BluetoothAdapter.STATE_ON || adapterState == BluetoothAdapter.STATE_OFF){
            setState(adapterState);
        }
    }

    @Override
    public void stopTracking() {
        context.unregisterReceiver(stateReceiver);
        super.stopTracking();
    }

    @Override
    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("bluetooth_state", state==BluetoothAdapter.STATE_OFF ? "state_off" : (state==BluetoothAdapter.STATE_ON?"state_on":"unavailable"));
        object.addProperty("bluetooth",(state==BluetoothAdapter.STATE_ON?true:false));
        return object;
    }

    @Override
    public String toString() {
        return "bluetooth_state:" + (state==BluetoothAdapter.STATE_OFF ? "state_off" : (state==BluetoothAdapter.STATE_ON?"state_on":"unavailable"));
    }

    @Override
    public boolean needReport() {
        return true;
    }

    private void setState(int state){
        if(this.state != state){
            this.state = state;
            scheduleReport();
        }
    }
    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Starts from the stored value, so a broadcast with another action re-sets the same
            // value, which setState ignores. A missing EXTRA_STATE yields ERROR and lands in the
            // no-op default branch.
            int state = BluetoothDeviceConfiguration.this.state;
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            }
            BringgLog.info(LOG_TAG, String.valueOf(state));
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_ON:
                    setState(state);
                    break;
                default:
                    break;
            }
        }
    };
}
