/*
 * Delivers OS location fixes from the network and GPS providers to a data listener and a sensor
 * observer. The constructor starts a thread whose run gets the LocationManager, sets status 1 if
 * it exists and creates a LocationHandler bound to that thread's looper. startSensing and
 * stopSensing only post messages 1 and 2 to this handler, so requestUpdates and removeUpdates run
 * on that thread and move the status between 1 (ready) and 2 (running). Fixes arrive through
 * onLocationChanged, and changes in provider status are reduced by setAccuracy to on/off state
 * notifications.
 */
package com.telmeno.sensors;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telmeno.helpers.Logger;
import com.telmeno.models.BaseSensor;
import com.telmeno.models.DataListener;
import com.telmeno.models.LocationReading;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;

public class OsLocationSensor extends BaseSensor implements LocationListener {

	private ContextWrapper context;
	private LocationManager locationManager;
	private DataListener dataObserver;
	/**
	 * Last provider status passed to setAccuracy; it starts at 0, the same value as
	 * LocationProvider.OUT_OF_SERVICE, so a first out-of-service report sends no notification.
	 */
	private int lastAccuracy = 0;
	private LocationReading locationData;
	/**
	 * Passed as the minimum time between updates, together with a 0 m minimum distance, so
	 * providers report as often as they produce fixes.
	 */
	private long minUpdateInterval = 0;
	
	/**
	 * Per instance: set by this instance's run on its own looper thread.
	 */
	protected LocationHandler handler = null;
	/**
	 * Keeps a second start message from registering the listener again with either provider.
	 */
	boolean updatesRequested = false;
	
	public OsLocationSensor(ContextWrapper ctx, ISensorObserver sensorObserver) {
		
		setObserver(sensorObserver);
		this.context = ctx;
		// Status stays 0 until run finds a LocationManager; if it finds none, requestUpdates
		// refuses to start.
		status = 0; // Initialized but not yet ready
		
		thread = new Thread(this);
		thread.setName("OSLOC_Thread");
		thread.start();
	}
	
	public boolean areProvidersEnabled() {
		boolean enabled = true;
		try {
			// True when at least one of the network and GPS providers is enabled.
			if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
					&& !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				enabled = false;
		} catch (Exception ex) {
			Logger.error(this.getClass().getName(), "Exception in OSLocSensor: "
					+ "checkLocationProviders Enabled  > " + ex.getMessage());
			// This also covers calls made before run has set locationManager, where the null
			// reference throws and the result is false.
			enabled = false;
		}
		
		return enabled;
	}

	public void run() {
		Looper.prepare();
		
		if(context != null)
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		if(locationManager == null) {
			Logger.error(this.getClass().getName(), "Error : Cannot initialize OS Location Service");
		} else {
			status = 1;
			areProvidersEnabled();
		}
		
		// Created after Looper.prepare, so the handler belongs to this thread. Until this line
		// runs, handler is null and startSensing returns false.
		handler = new LocationHandler(this);
		locationData = new LocationReading();
		
		idle = 1;

		Looper.loop();
	}
	
	@Override
	protected void finalize() {
		// Do nothing
	}


	public boolean start() {
		Logger.info(this.getClass().getName(), "Starting OSLoc sensors from native .....");
		sendCommand(0, 0);
		return isLocationAvailable();
	}
	
	@Override
	public boolean isRunning() {
		return (status == 2);
	}

	@Override
	public void stop() {
		Logger.info(this.getClass().getName(), "Stoping OSLoc sensors from native .....");
		sendCommand(1, 0);
	}

	@Override
	public boolean reset() {		
		// The status is captured before the stop command, because restarting depends on whether
		// the sensor was running beforehand.
		int currStat = status;
		
		sendCommand(1, 0);
	
		if(currStat == 2)
			sendCommand(0, 0);

		// Returns false whatever happened, unlike the reset methods of the MEMS sensors.
		return false;
	}
	
	private boolean requestUpdates() {
		// Request updates from the network and GPS providers
		if(status == 1 && locationManager != null) {
			try {
				
				// Network provider
				if(!updatesRequested) {
					Logger.debug(this.getClass().getName(), "requestLocationUpdates...Network");
					// Registering without a Looper argument from the handler's thread delivers the
					// listener callbacks on this looper thread.
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
							minUpdateInterval, 0.0f, this);
					// GPS provider
					Logger.debug(this.getClass().getName(), "requestLocationUpdates...GPS");
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							minUpdateInterval, 0.0f, this);
					
					updatesRequested = true;
				}
				
				// This is reached also when updates were already requested, so a repeated start
				// still marks the sensor running.
				status = 2;
				idle = 0;
				
			} catch (SecurityException e) {
				// If any exception is caught, status stays 1 and the method returns false.
				Logger.error(this.getClass().getName(), "SecurityException in startSensor() > " + e.getMessage());
			} catch (IllegalArgumentException e) {
				Logger.error(this.getClass().getName(), "IllegalArgumentException in startSensor() > " + e.getMessage());
			} catch (RuntimeException e) {
				Logger.error(this.getClass().getName(), "RuntimeException in startSensor(): " + e.getMessage());
			}
		} else {
			Logger.info(this.getClass().getName(), "Cannot start Network Listener because previous status = " + status);
		}		
		
		return (status == 2);
		
	}

	@Override
	public boolean startSensing() {
		boolean started = true;
		// True means only that the request was queued; whether updates began is decided later, on
		// the looper thread.
		if(handler!=null)
			handler.sendEmptyMessage(1);
		else
			started = false;

		return started;
	}

	@Override
	public void stopSensing() {
		if(handler!=null) 
			handler.sendEmptyMessage(2);
	}
	
	private void removeUpdates() {
		// Does nothing unless running, so a stop message sent before a start has taken effect
		// leaves the sensor ready.
		if(status == 2 && locationManager != null) {
			locationManager.removeUpdates(this);
			updatesRequested = false;

			status = 1;
			idle = 1;
		}
	}

	public boolean isLocationAvailable() {
		boolean locAvail = false;		

		locAvail = areProvidersEnabled();		
		
		return locAvail;
	}
	
	/* 
	 * This is the LocationListener implementation to handle events from
	 * the Location Manager.
	 */
	
	// Called when a new location is found by the Location Provider.
	public void onLocationChanged(Location location) {
		
		// Only a fix that carries an accuracy can report the AVAILABLE state; fixes without one
		// leave the state as it is.
		if (location.hasAccuracy()){
			setAccuracy(LocationProvider.AVAILABLE);
		}
		
		// The same locationData object is overwritten with each fix before it is passed to both
		// consumers.
		locationData.setFix(System.currentTimeMillis(), location);
		Logger.debug(this.getClass().getName(), "OS location update; "
				+ "accuracy : " + location.getAccuracy() + " meters");

		if(dataObserver!=null)
			dataObserver.onMeasurement(locationData);
		else 
			Logger.info(this.getClass().getName(), "Missing observer");

		if(observer != null){
			observer.notifyOfNewData(TSENSORTYPE.LOCOS, locationData.toBytes());
		}
	}

	// Called when the provider is disabled by the user.
	public void onProviderDisabled(String provider) {
		Logger.info(this.getClass().toString(), "["+ provider + "] Provider is disabled" );		
	}

	// Called when the provider is enabled by the user.
	public void onProviderEnabled(String provider) {		
		Logger.info(this.getClass().toString(), "["+ provider + "] Provider is enabled");
	}

	// Called when the provider status changes.
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Here status is the provider status argument, which hides the sensor's own status field.
		setAccuracy(status);
	}
	
	public void setAccuracy(int status){
		// Check accuracy
		if (status != lastAccuracy){
			switch (status) {
					case LocationProvider.AVAILABLE:
						if(dataObserver!=null)
							dataObserver.onStateChanged(true);
						else 
							Logger.info(this.getClass().getName(), "Missing observer");
							
						break;
					default:
						if(dataObserver!=null)
							dataObserver.onStateChanged(false);
						else 
							Logger.info(this.getClass().getName(), "Missing observer");
						break;
			}
			lastAccuracy = status;	
		}	
	}
	
	/* 
	 * The following is a Looper Handler protocol to start or 
	 * stop resources in a separate thread from the one controlled
	 * by the main activity.
	 */
	
	/**
	 * OsLocSensor Handler protocol
	 */
	 protected static class LocationHandler extends Handler {

		/**
		 * Holds the sensor only weakly, so pending messages do not keep it alive.
		 */
		protected WeakReference<OsLocationSensor> ownerRef;
		
		public LocationHandler(OsLocationSensor owner) {
			// holds the owning sensor through a weak reference
			ownerRef = new WeakReference<OsLocationSensor>(owner);
			 
		}
		 
		@Override
		 public void handleMessage(Message msg) {
	    	 
			OsLocationSensor owner = ownerRef.get();
		 	// Messages that arrive after the sensor has been garbage collected are dropped.
		 	if(msg == null || owner == null)
		 		return;
		    	 	 
	        switch (msg.what) {
	        case 1: // request location update
	        	
	        	owner.requestUpdates();

	            break;
	            
	        case 2: // remove location update
	        	
	        	owner.removeUpdates();
	        	
	            break;
	            
	        default: 
	        	Logger.error(this.getClass().getName(), "Unexpected message!");
	        	break;
	        }
		 }
	 }
	
}
