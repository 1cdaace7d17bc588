/*
 * Immutable record of device metadata: mobile type, device name, IMEI, HTTP agent, OS version and
 * app name. The constructor fixes the values, and they are read through getters or, inside the
 * package, through the fields directly.
 */
package com.telmeno.naosdk.api;

/**
 * Define device's available meta data
 */

public final class DeviceInfo {

    /*package*/ final TMOBILETYPE mobileType;
    /*package*/ final String deviceName;
    /*package*/ final String deviceIMEI;
    /*package*/ final String httpAgent;
    /*package*/ final String osVersion;
    /*package*/ final String appName;

    /**
     * Stores each argument as given, with no null or format checks.
     */
    public DeviceInfo(
            TMOBILETYPE mobileType,
            String deviceName,
            String deviceIMEI,
            String httpAgent,
            String osVersion,
            String appName) {
        this.mobileType = mobileType;
        this.deviceName = deviceName;
        this.deviceIMEI = deviceIMEI;
        this.httpAgent = httpAgent;
        this.osVersion = osVersion;
        this.appName = appName;
    }

    public TMOBILETYPE getMobileType() {
        return mobileType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceIMEI() {
        return deviceIMEI;
    }

    public String getHttpAgent() {
        return httpAgent;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public String toString() {
        // Joins fields with commas and no spaces; a null field prints as null, e.g.
        // deviceIMEI=null.
        return "DeviceInfo{" +
                "mobileType=" + mobileType + "," +
                "deviceName=" + deviceName + "," +
                "deviceIMEI=" + deviceIMEI + "," +
                "httpAgent=" + httpAgent + "," +
                "osVersion=" + osVersion + "," +
                "appName=" + appName + "}";
    }

}
