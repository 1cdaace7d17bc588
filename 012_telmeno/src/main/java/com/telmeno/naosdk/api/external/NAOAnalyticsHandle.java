/*
 * Builds a NaoAnalyticsManager from the given context, activity class, service key and listeners
 * and stores it as the provider, so the start, stop, sync and power-mode calls inherited from
 * NAOServiceHandle all reach it.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telmeno.naosdk.managers.NaoAnalyticsManager;

/**
 * Handle for accessing NAO Analytics services
 *
 */
public final class NAOAnalyticsHandle extends NAOServiceHandle<NaoAnalyticsManager>
{

    /**
     * Status values from 0 to 2; nothing in this class reads them.
     */
    public static final int OUT_OF_SERVICE = 0;
    public static final int TEMPORARILY_UNAVAILABLE = 1;
    public static final int AVAILABLE = 2;

    public NAOAnalyticsHandle(Context androidContext, Class<?> activityToNotify, @NonNull String naoServiceKey, @NonNull NAOAnalyticsListener analyticsListener,@NonNull NAOSensorsListener sensorsListener)
    {
        this.provider = new NaoAnalyticsManager(androidContext, activityToNotify, naoServiceKey, analyticsListener, sensorsListener);
    }
}
