/*
 * Builds a BeaconRegionManager from the caller's context, activity class, service key and the
 * proximity and sensor listeners, and stores it as the provider that each inherited
 * NAOServiceHandle call forwards to.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telmeno.naosdk.managers.BeaconRegionManager;

/**
 * Handle for accessing NAO Beacon Proximity services
 *
 */
public final class NAOBeaconProximityHandle extends NAOServiceHandle<BeaconRegionManager>
{
    public NAOBeaconProximityHandle(Context ctx, Class<?> activityToNotify, @NonNull String naoServiceKey, @NonNull NAOBeaconProximityListener beaconProximityListener,@NonNull NAOSensorsListener sensorsListener)
    {
        this.provider = new BeaconRegionManager(ctx, activityToNotify, naoServiceKey, beaconProximityListener, sensorsListener);
    }

}
