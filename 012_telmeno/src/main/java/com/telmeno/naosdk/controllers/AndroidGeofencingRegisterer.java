/*
 * Registers a list of geofences with Google Play location services and removes them again, with an
 * asynchronous GoogleApiClient connection in between. register stores the list and starts a
 * connection, and onConnected then adds the stored geofences with a PendingIntent aimed at
 * AndroidGeofencingService. Connection and registration events go to an optional
 * ApiClientCallback. The pending intent field is shared by registration and unregister, so removal
 * targets the same intent that was registered. unregister needs a client, so it must follow
 * register.
 */
package com.telmeno.naosdk.controllers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.telmeno.helpers.Logger;
import com.telmeno.naosdk.managers.ApiClientCallback;

import java.util.List;

public class AndroidGeofencingRegisterer
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	public final String logTag = this.getClass().getName();
	private GoogleApiClient client;

	private Context context;

	private ApiClientCallback callback;

	/**
	 * Kept from register until onConnected, which builds the request from it.
	 */
	private List<Geofence> geofences;

	/**
	 * Set in onConnected and cleared by unregister after it is cancelled.
	 */
	private PendingIntent pendingIntent;

	public AndroidGeofencingRegisterer(Context context)
	{
		this.context = context;
	}

	public void setCallback(ApiClientCallback callback)
	{
		this.callback = callback;
	}

	public void register(List<Geofence> geofences)
	{
		this.geofences = geofences;
		// A new client is built on every call, after the previous client is disconnected here.
		if (client != null) {
			client.disconnect();
		}
		client = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
		Logger.debug(this.getClass().getName(), "AndroidGeofencingRegisterer >> connect ...");
		client.connect();
	}

	/**
	 * Removes the geofences by pending intent rather than by id, then cancels that intent so that
	 * a later registration gets a new one.
	 */
	public void unregister()
	{
		Logger.debug(this.getClass().getName(), "AndroidGeofencingRegisterer >> disconnect ...");
		PendingIntent pendingIntent = getPendingIntent();
		LocationServices.GeofencingApi.removeGeofences(client, pendingIntent);
		pendingIntent.cancel();
		this.pendingIntent = null;
		client.disconnect();
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		// Called before the geofences are added, so the callback sees a connected client with
		// nothing registered yet.
		if (callback != null) {
			callback.onApiClientConnected();
		}
		// Stored so that unregister removes geofences with this same intent.
		pendingIntent = createPendingIntent();
		GeofencingRequest request =
				new GeofencingRequest.Builder().addGeofences(geofences).build();
		LocationServices.GeofencingApi.addGeofences(client, request,
				pendingIntent).setResultCallback(new ResultCallback<Status>()
		{
			@Override
			public void onResult(Status status)
			{
                handleStatus(status);
			}

            public void handleStatus(Status status) {
                // A failure that has a resolution is neither reported nor logged.
                if (status.isSuccess())
                {
                    if (callback != null) {
                        callback.onGeofencesRegistered();
                    }
                }
                else if (!status.hasResolution())
                {
                    Logger.error(logTag,
                            "Registering failed: " + status.getStatusMessage());
                }

            }

        });
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		if (callback != null) {
			callback.onApiClientSuspended();
		}
		Logger.error(logTag, "onConnectionSuspended: " + cause);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		if (callback != null) {
			callback.onApiClientConnectionFailed(connectionResult);
		}
		Logger.error(logTag,
				"onConnectionFailed: " + connectionResult.getErrorCode());
	}

	/**
	 * Not a plain getter: when nothing is stored, it returns a fresh intent without storing it.
	 */
	public PendingIntent getPendingIntent()
	{
		return createPendingIntent();
	}

	// Reuses the intent already registered, otherwise targets the geofencing service
	private PendingIntent createPendingIntent()
	{
		if (pendingIntent != null)
			return pendingIntent;
		Intent intent = new Intent(context, AndroidGeofencingService.class);
		// The same target and request code 0 let a rebuilt intent match the one registered
		// earlier.
		return PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
