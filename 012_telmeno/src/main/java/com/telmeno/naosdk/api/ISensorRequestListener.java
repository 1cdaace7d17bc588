package com.telmeno.naosdk.api;

/**
 * Requests from the engine that the user switch a sensor on, for the client registered with the
 * given key.
 */
public abstract class ISensorRequestListener
{
    public abstract void onRequestedBle(String appKey);

    public abstract void onRequestedWifi(String appKey);

    public abstract void onRequestedLocation(String appKey);

    public abstract void onRequestedCompassCalibration(String appKey);
}
