/*
 * Replays geofencing alerts from alerts_emulator.json on ReplayEmulator's timer, every 3000 ms
 * after a 3000 ms delay. Each alert and each error is delivered to a NAOGeofencingListener on the
 * main thread through the base class's handler. Ticks take alerts in order and wrap to the first
 * after the last.
 */
package com.telmeno.naosdk.emulation;

import android.content.ContextWrapper;

import com.telmeno.helpers.FileUtils;
import com.telmeno.helpers.JsonHelper;
import com.telmeno.helpers.Logger;
import com.telmeno.models.NaoAlert;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofencingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmulatorGeofencingClient extends ReplayEmulator {

    //---------------------------------------------------------
    //----------------------- Variables -----------------------
    //---------------------------------------------------------

    // Data
    private List<NaoAlert> alerts;
    NAOGeofencingListener listener;

    public EmulatorGeofencingClient( NAOGeofencingListener listener,  ContextWrapper contextWrapper) {
        super(contextWrapper);
        this.listener = listener;
    }

    public int getInitialDelay() {
        return 3000;
    }
    public int getPeriod() {
        return 3000;
    }
    public String getFileName() {
        return "alerts_emulator.json";
    }

    public boolean loadEmulation() {
        boolean val = false;
        try {
            String jsonString = FileUtils.readFileToString(filePath);
            // Invalid JSON skips loading but still returns true, leaving the empty list from
            // prepare; every tick then resets position to 0 and no alert fires.
            if (JsonHelper.isValidJson(jsonString)) {
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONArray jsonArray = jsonObject.getJSONArray("alerts");
                JsonHelper.loadAlerts(jsonArray);
                // alerts then refers to the static NaoAlert.alerts list itself, not the list
                // prepare made.
                alerts = NaoAlert.alerts;
            }
            val = true;
        } catch (Exception e) {
            // Any exception, such as a missing alerts key, returns false, so start reports the
            // file as unreadable.
            e.printStackTrace();
        }
        return val;
    }

    @Override
    public void prepare() {
        alerts = new ArrayList<NaoAlert>();
    }
    @Override
    public void release() {
        alerts = null;
    }

    @Override
    public void reportError(final String error) {
        Runnable reporting = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(NAOERRORCODE.GENERIC_ERROR, error);
                }
            }
        };
        // handler was built on the main Looper, so onError runs on the main thread while the log
        // line is written right away.
        handler.post(reporting);
        Logger.error(this.getClass().getName(), error);
    }

    public int getStepCount() {
        return alerts.size();
    }

    public void step() {
        if (listener != null ) {
            // The index advances on the timer thread; only the listener call is deferred to the
            // main thread.
            final NaoAlert alert = alerts.get(position++);
            Logger.debug("Fire alert ", alert.getName());
            Runnable fireAlert = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFireNaoAlert(alert);
                    }
                }
            };
            handler.post(fireAlert);
        }
    }
}
