/*
 * Builds a BeaconReportingManager from the caller's context, activity class, service key and the
 * reporting and sensor listeners; the inherited NAOServiceHandle methods then forward start, stop,
 * sync and power-mode calls to it.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telmeno.naosdk.managers.BeaconReportingManager;

/**
 * Handle for accessing NAO Beacon Reporting services
 *
 */
public final class NAOBeaconReportingHandle extends NAOServiceHandle<BeaconReportingManager>
{
    public NAOBeaconReportingHandle(Context ctx, Class<?> activityToNotify, @NonNull String naoServiceKey, @NonNull NAOBeaconReportingListener beaconListener,@NonNull NAOSensorsListener sensorsListener)
    {
        this.provider = new BeaconReportingManager(ctx, activityToNotify, naoServiceKey, beaconListener, sensorsListener);
    }

}
