package com.telmeno.models;

/**
 * Callback receiving each Measurement and changes of an active flag.
 */
public interface DataListener {
    public void onMeasurement(Measurement measurement);
    public void onStateChanged(boolean isActive);
}
