/*
 * Wraps a NaoLocationClient built from the caller's context, activity class, key and the location
 * and sensor listeners; the inherited NAOServiceHandle methods and getDatabaseVersions all forward
 * to that provider.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telmeno.naosdk.managers.NaoLocationClient;

/**
 * Handle for accessing NAO Location services
 *
 */
public final class NAOLocationHandle extends NAOServiceHandle<NaoLocationClient>
{

    /**
     * These are the status values that NAOLocationListener.onLocationStatusChanged documents, from
     * 0 to 2.
     */
    public static final int OUT_OF_SERVICE = 0;
    public static final int TEMPORARILY_UNAVAILABLE = 1;
    public static final int AVAILABLE = 2;

    public NAOLocationHandle(Context androidContext, Class<?> activityToNotify, @NonNull String naoServiceKey, @NonNull NAOLocationListener locationListener,@NonNull NAOSensorsListener sensorsListener)
    {
        this.provider = new NaoLocationClient(androidContext, activityToNotify, naoServiceKey, locationListener, sensorsListener);
    }

    public String getDatabaseVersions() {
        return this.provider.getDatabaseVersions();
    }

}
