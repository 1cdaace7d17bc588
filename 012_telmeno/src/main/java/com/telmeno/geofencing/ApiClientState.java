package com.telmeno.geofencing;

/**
 * Connection state of the Play services client that registers the OS geofences.
 */
public enum ApiClientState {
    ApiClientUnknown,
    ApiClientConnected,
    ApiClientSuspended,
    ApiClientConnectionFailed,
    GeofencesRegisteredSuccessfull
}
