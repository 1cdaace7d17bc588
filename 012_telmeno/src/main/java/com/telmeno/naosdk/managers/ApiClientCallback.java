/*
 * Callbacks that report the geofencing API client's connection state and successful geofence
 * registration to a listener.
 */
package com.telmeno.naosdk.managers;

import com.google.android.gms.common.ConnectionResult;

public interface ApiClientCallback {
    void onApiClientConnected();

    void onApiClientSuspended();

    void onApiClientConnectionFailed(ConnectionResult connectionResult);

    void onGeofencesRegistered();
}
