package com.telmeno.naosdk.api.external;

/**
 * Callbacks that ask the app to turn on or calibrate a sensor so that it gets good locations.
 */
public interface NAOSensorsListener {
    /**
     * the app requires the compass calibration to deliver good location
     */
    void requiresCompassCalibration();

    /**
     * the app requires The WifI ON for deliver good locations
     */
    void requiresWifiOn();

    /**
     * the app requires The BLE ON for deliver good locations
     */
    void requiresBLEOn();

    /**
     * the app requires the location services ON for deliver good locations
     */
    void requiresLocationOn();

}
