package com.telmeno.models;

import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;

public abstract class BaseSensor extends ISensorProxy implements Runnable {
    protected int scanMode;
    protected Thread workerThread;
    /**
     * Starts at 1, so the first changeState with newState 0 starts scanning.
     */
    protected int state = 1;
    protected int pendingState = -1;
    protected long lastUpdateTime = 0;
    protected ISensorObserver sensorObserver;

    public void setObserver(ISensorObserver observer) {
        sensorObserver = observer;
    }

    public abstract boolean startScan();

    public abstract void stopScan();

    /**
     * Acts only on a change into 0 (start) or 1 (stop); any other newState is ignored. This method
     * never assigns state; only pendingState records scanMode.
     */
    public void changeState(int newState, int scanMode) {
        if (state != 0 && newState == 0) {
            startScan();
            pendingState = scanMode;
        } else if (state != 1 && newState == 1) {
            pendingState = scanMode;
            stopScan();
        }
    }
}
