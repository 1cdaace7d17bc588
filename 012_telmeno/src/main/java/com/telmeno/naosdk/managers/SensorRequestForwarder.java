/*
 * Turns sensor requests from the native service into NAOSensorsListener calls, one listener method
 * per request type. Each call is posted to the Handler given at construction, and the managers
 * here pass one on the main looper, so the listener runs on that thread. The appKey argument is
 * ignored. When the listener is null, nothing is posted.
 */
package com.telmeno.naosdk.managers;

import android.os.Handler;

import com.telmeno.naosdk.api.ISensorRequestListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;

public class SensorRequestForwarder extends ISensorRequestListener {
    private Handler handler;
    private NAOSensorsListener sensorsListener;

    /**
     * The handler must be non-null whenever the listener is set, because every request posts to
     * it.
     */
    public SensorRequestForwarder(Handler handler, NAOSensorsListener sensorsListener) {
        this.handler = handler;
        this.sensorsListener = sensorsListener;
    }

    @Override
    public void onRequestedBle(String appKey) {
        // The listener is checked before posting to avoid an empty task, and again inside the task
        // on the handler's thread. The other three requests follow the same pattern.
        if (sensorsListener != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (sensorsListener != null) {
                        sensorsListener.requiresBLEOn();
                    }
                }
            };
            handler.post(r);
        }
    }

    @Override
    public void onRequestedWifi(String appKey) {
        if (sensorsListener != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (sensorsListener != null) {
                        sensorsListener.requiresWifiOn();
                    }
                }
            };
            handler.post(r);
        }
    }

    @Override
    public void onRequestedLocation(String appKey) {
        if (sensorsListener != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (sensorsListener != null) {
                        sensorsListener.requiresLocationOn();
                    }
                }
            };
            handler.post(r);
        }
    }

    @Override
    public void onRequestedCompassCalibration(String appKey) {
        if (sensorsListener != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (sensorsListener != null) {
                        sensorsListener.requiresCompassCalibration();
                    }
                }
            };
            handler.post(r);
        }
    }
}
