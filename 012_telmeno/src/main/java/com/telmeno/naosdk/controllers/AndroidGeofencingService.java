/*
 * Turns geofence enter and exit events from GeofenceTransitionService into broadcasts with fixed
 * ENTER_GEOFENCE and EXIT_GEOFENCE actions, and logs error codes.
 */
package com.telmeno.naosdk.controllers;

import android.content.Intent;

import com.telmeno.helpers.Logger;
import com.telmeno.models.GeofenceTransitionService;

public class AndroidGeofencingService extends GeofenceTransitionService
{

	@Override
	protected void onGeofencesEntered(String[] geofences) {
        Logger.debug(this.getClass().getName(), "AndroidGeofencingService >> onEnter");
        // The geofence ids are not added to the broadcast, so receivers learn only the type of
        // transition.
        Intent i = new Intent("com.telmeno.naosdk.ENTER_GEOFENCE");
        sendBroadcast(i);
    }

	@Override
	protected void onGeofencesExited(String[] geofences) {
        Logger.debug(this.getClass().getName(), "AndroidGeofencingService >> onExit");
        Intent i = new Intent("com.telmeno.naosdk.EXIT_GEOFENCE");
        sendBroadcast(i);
	}

	@Override
	protected void onGeofenceError(int errorCode) {
		Logger.error(AndroidGeofencingService.class.getName(), "Error: " + errorCode);
	}
	
}
