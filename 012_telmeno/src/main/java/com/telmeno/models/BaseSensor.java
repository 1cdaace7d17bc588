package com.telmeno.models;

import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;

public abstract class BaseSensor extends ISensorProxy implements Runnable {
    protected int scanMode;
    protected Thread thread;
    /**
     * Kept by the subclasses: -1 unusable, 0 not ready, 1 ready, 2 running.
     */
    protected int status = 1;
    /**
     * 1 while the sensor thread waits with nothing running, 0 while sensing.
     */
    protected int idle;
    protected int pendingState = -1;
    protected long lastUpdateTime = 0;
    protected ISensorObserver observer;

    public void setObserver(ISensorObserver observer) {
        this.observer = observer;
    }

    public abstract boolean startSensing();

    public abstract void stopSensing();

    /**
     * Acts only on a change into 0 (start) or 1 (stop); any other newState is ignored. A start is
     * passed on unless the sensor runs (the subclass refuses what it cannot start). This method
     * never assigns status; only pendingState records scanMode.
     */
    public void sendCommand(int newState, int scanMode) {
        if (status != 2 && newState == 0) {
            startSensing();
            pendingState = scanMode;
        } else if (status != 1 && newState == 1) {
            pendingState = scanMode;
            stopSensing();
        }
    }
}
