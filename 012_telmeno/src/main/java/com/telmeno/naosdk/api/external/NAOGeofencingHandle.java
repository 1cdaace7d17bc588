/*
 * Stores a NaoGeofencingClient, built from the context, activity class, service key and the
 * geofencing and sensor listeners, in the provider field, so inherited NAOServiceHandle calls
 * forward to it.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telmeno.naosdk.managers.NaoGeofencingClient;

public final class NAOGeofencingHandle extends NAOServiceHandle<NaoGeofencingClient>
{
    public NAOGeofencingHandle(Context androidContext, Class<?> activityToNotify, @NonNull String naoServiceKey, @NonNull NAOGeofencingListener geofencingListener,@NonNull NAOSensorsListener sensorsListener)
    {
        this.provider = new NaoGeofencingClient(androidContext, activityToNotify, naoServiceKey, geofencingListener, sensorsListener);
    }
}
