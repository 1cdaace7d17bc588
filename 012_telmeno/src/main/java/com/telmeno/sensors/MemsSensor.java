/*
 * Collects MEMS readings from Android sensors, turns them into one running record and hands them
 * out once per second. startSensing registers accelerometer, linear acceleration and rotation
 * vector sensors, and other sensors such as the magnetometer can join through registerSensor. Each
 * event updates the shared memsData fields in processEvent: acceleration is scaled to g, gravity
 * is low-pass filtered, and gravity and magnetic axes are remapped to the display rotation. A
 * snapshot is added to memsBatch at most every 15 ms. onSensorChanged then flushes the batch to
 * the data listener and the sensor observer roughly every second and starts a new batch. Status 1
 * means ready and 2 means running, and startSensing and stopSensing only move between those two.
 */
package com.telmeno.sensors;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import com.telmeno.helpers.Logger;
import com.telmeno.models.BaseSensor;
import com.telmeno.models.DataListener;
import com.telmeno.models.MemsBatch;
import com.telmeno.models.MemsReading;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.util.List;

/**
 * The MemsSensor wraps the MEMS sensors (accelerometer, linear acceleration,
 * rotation vector, and any sensor registered through {@link #registerSensor(Sensor)}).
 * It uses the Android SensorEventListener to capture data from sensors,
 * normalize and buffer the data
 */

public class MemsSensor extends BaseSensor implements SensorEventListener {

	private SensorManager sensorManager;
	private ContextWrapper context;
	private MemsReading memsData;
	private MemsBatch memsBatch;
	private List<Sensor> sensorList;
	/**
	 * Nanosecond event timestamp of the last snapshot added to the batch; starting at 0 lets the
	 * first event be added.
	 */
	private long lastEventTime;
	private int displayRotation;
	/**
	 * Nanosecond event timestamp of the last flush, used to space flushes about one second apart.
	 */
	private long lastFlushTime;
	private DataListener dataObserver;
	/**
	 * Set after the first "Missing observer" log and never cleared, so that message appears at
	 * most once per instance.
	 */
	private boolean missingObserverWarned = false;
	
	/** Mems tags constants */
	private static String[] sensorTags = {"ST"};
	
	
	/**
	 * Makes the first event after a start set the flush clock instead of flushing at once against
	 * a zero lastFlushTime.
	 */
	private boolean firstEvent;
	
	/** 
	 * Instantiates a new mems sensor
	 * 
	 * @param ctx              Application context
	 * @param sensorObserver 	Observer of new Mems data
	 */
	public MemsSensor(ContextWrapper ctx, ISensorObserver sensorObserver) {
		
		setObserver(sensorObserver);
		thread = new Thread(this);
		thread.setName("MS_Thread");
		thread.start();
		
		// With a null context the status becomes -1, and startSensing refuses any status other
		// than 1, so such an instance can never start.
		if(ctx == null) {
			status = -1;
		}
		else {
			this.context = ctx;
			status = 1;
		}	
			
	}

	@Override
	public void run() {
		Looper.prepare();
		
		idle = 1;
		Looper.loop();
	}
	
	/**
	 * Register accelerometer, linear acceleration and rotation vector
	 */
	private boolean registerSensors() {
		
		// A fresh reading and batch on every start keep values and flags from an earlier session
		// out of the new one.
		memsData = new MemsReading();
		memsBatch = new MemsBatch();
		
		// reset last sensor reading times
		lastEventTime = 0;
		lastFlushTime = 0;
		
		firstEvent = true;
		
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// Every listed sensor of a matching type is registered, so a device that lists two
		// accelerometers gets both; the magnetometer and gyroscope are left out here.
		sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
		
		for(Sensor sensor : sensorList) {
			/* Sensor types registered for streaming:
			 * 1 TYPE_ACCELEROMETER
			 * 10 TYPE_LINEAR_ACCELERATION
			 * 11 TYPE_ROTATION_VECTOR
			 */
			
			boolean add = false;
		
			switch(sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
				case Sensor.TYPE_ROTATION_VECTOR:
				case Sensor.TYPE_LINEAR_ACCELERATION:
					add = true;
					break;
				default: break;	
			}
					
			if(add)
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_GAME);
		}	
		
		return true;
	}

	
	public void registerSensor(Sensor sensor) {
		
		// sensorManager is only assigned in registerSensors, so MemsSensor's startSensing must
		// have run before this is called.
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void unregisterSensor(Sensor sensor) {
		
		sensorManager.unregisterListener(this,sensor);

	}
	
	
	/**
	 * Unregister all Mems sensors
	 */
	private synchronized void unregisterAll() {
		// Removes every sensor from this listener, including those added through registerSensor,
		// such as the magnetometer.
		if(sensorManager != null)
			sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not used, keep method for interface <code>SensorEventListener</code>
	}
	
	
	/**
	 * On Sensor changed event
	 * Update the sensor values which are batched and flushed to the observers
	 */

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if(event != null) {
			processEvent(event);
			
			if(firstEvent) {
				// Example: a first event at 5.0 s sets lastFlushTime to 5.0 s, and the first flush
				// comes with the first event stamped more than 1,000,000,000 ns later, after 6.0
				// s.
				lastFlushTime = event.timestamp;
				firstEvent = false;
			}
			
			// Flush the batch about once per second (event.timestamp is in nanoseconds)
			if(event.timestamp - lastFlushTime > 1000000000.0*Math.pow(10, 0)) {
				lastFlushTime = event.timestamp;
				flushData();
			}
		}
	}
	
	
	private synchronized void processEvent(SensorEvent event) {
		// Gravity filter weights summing to 1: with gravityZ at 1.0 and a new accZ of 0.5, the
		// next gravityZ is 0.8·1.0 + 0.2·0.5 = 0.9.
		final double ACCEL_WEIGHT = 0.8;
		final double SAMPLE_WEIGHT = 0.2;
		
		if(memsData == null || memsBatch == null)
			return;
		
		if(status == 2) { // Make sure status is RUNNING
		
			String device;
			device = android.os.Build.PRODUCT;
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			// The rotation is read again on every event, so the gravity and magnetic remapping
			// below follows the screen as it turns.
			displayRotation = wm.getDefaultDisplay().getOrientation();
			  
			switch (event.sensor.getType()) {
	            
	            case Sensor.TYPE_ACCELEROMETER:
	            	// The values are negated and divided by standard gravity: a raw z of 9.80665
	            	// m/s² gives an accZ of -1.0. The acc fields stay in device axes, and only the
	            	// gravity values are remapped.
	            	memsData.accX = (-event.values[0])/SensorManager.GRAVITY_EARTH;
	            	memsData.accY = (-event.values[1])/SensorManager.GRAVITY_EARTH;
	            	memsData.accZ = (-event.values[2])/SensorManager.GRAVITY_EARTH;
	            	
	            	// Using low pass filter to generate gravitational acceleration
	            	if(memsData.gravityX == 0.0d && memsData.gravityY == 0.0d && memsData.gravityZ == 0.0d) {
	            		// While all three gravity components are exactly 0.0, the filter is seeded
	            		// straight from the remapped acceleration instead of being blended toward
	            		// it.
	            		if (displayRotation == Surface.ROTATION_0) {
	            			memsData.gravityX = memsData.accX;
	            			memsData.gravityY = memsData.accY;
	            			memsData.gravityZ = memsData.accZ;
	            		}
	            		else if (displayRotation == Surface.ROTATION_270) {
	            			// At ROTATION_270, an acceleration of (0.3, -0.5, z) seeds gravity as
	            			// (-0.5, -0.3, z); z is never remapped.
	            			memsData.gravityX = memsData.accY;
	            			memsData.gravityY = -memsData.accX;
	            			memsData.gravityZ = memsData.accZ;
	            		}
	            		else if (displayRotation == Surface.ROTATION_90) {
	            			memsData.gravityX = -memsData.accY;
	            			memsData.gravityY = memsData.accX;
	            			memsData.gravityZ = memsData.accZ;
	            		}
	            		else if(displayRotation == Surface.ROTATION_180) {
	            			memsData.gravityX = -memsData.accX;
	            			memsData.gravityY = -memsData.accY;
	            			memsData.gravityZ = memsData.accZ;
	            		}
	            		else {
	            			// Any rotation value outside the four Surface constants is handled
	            			// like ROTATION_0.
	            			memsData.gravityX = memsData.accX;
	            			memsData.gravityY = memsData.accY;
	            			memsData.gravityZ = memsData.accZ;
	            		}
	            	}
	            	else {
	            		if (displayRotation == Surface.ROTATION_0) {
	            			// Each step keeps 80% of the previous gravity and adds 20% of the
	            			// remapped sample, so a sudden change takes several events to show in
	            			// full.
	            			memsData.gravityX = ACCEL_WEIGHT * memsData.gravityX + SAMPLE_WEIGHT*memsData.accX;
	            			memsData.gravityY = ACCEL_WEIGHT * memsData.gravityY + SAMPLE_WEIGHT*memsData.accY;
	            			memsData.gravityZ = ACCEL_WEIGHT * memsData.gravityZ + SAMPLE_WEIGHT*memsData.accZ;
	            		}
	            		else if (displayRotation == Surface.ROTATION_270) {
	            			memsData.gravityX = ACCEL_WEIGHT * memsData.gravityX + SAMPLE_WEIGHT*memsData.accY;
	            			memsData.gravityY = ACCEL_WEIGHT * memsData.gravityY - SAMPLE_WEIGHT*memsData.accX;
	            			memsData.gravityZ = ACCEL_WEIGHT * memsData.gravityZ + SAMPLE_WEIGHT*memsData.accZ;
	            		}
	            		else if (displayRotation == Surface.ROTATION_90) {
	            			memsData.gravityX =  ACCEL_WEIGHT*memsData.gravityX - SAMPLE_WEIGHT*memsData.accY;
	            			memsData.gravityY =  ACCEL_WEIGHT*memsData.gravityY + SAMPLE_WEIGHT*memsData.accX;
	            			memsData.gravityZ =  ACCEL_WEIGHT*memsData.gravityZ + SAMPLE_WEIGHT*memsData.accZ;
	            		}
	            		else if(displayRotation == Surface.ROTATION_180) {
	            			memsData.gravityX = ACCEL_WEIGHT*memsData.gravityX - SAMPLE_WEIGHT*memsData.accX;
	            			memsData.gravityY =  ACCEL_WEIGHT*memsData.gravityY - SAMPLE_WEIGHT*memsData.accY;
	            			memsData.gravityZ =  ACCEL_WEIGHT*memsData.gravityZ + SAMPLE_WEIGHT*memsData.accZ;
	            		}
	            		else {
	            			memsData.gravityX = ACCEL_WEIGHT * memsData.gravityX + SAMPLE_WEIGHT*memsData.accX;
	            			memsData.gravityY = ACCEL_WEIGHT * memsData.gravityY + SAMPLE_WEIGHT*memsData.accY;
	            			memsData.gravityZ = ACCEL_WEIGHT * memsData.gravityZ + SAMPLE_WEIGHT*memsData.accZ;
	            		}
	            	}
	            	
	            	// Update batch settings with raw and gravity data
	            	memsBatch.setHasAccelerometer(true);
	            	// These flags describe the whole current batch and are reset only when
	            	// flushData replaces it.
	            	memsBatch.setHasGravity(true);
	            	
	                break;

	            case Sensor.TYPE_MAGNETIC_FIELD:
	            	memsData.magAccuracy = event.accuracy;
	            	
	            	// Update batch settings with compass data
	            	memsBatch.setHasMagnetometer(true);
	            	
	            	// Magnetic values are remapped with the same axis swaps as gravity but keep
	            	// the sensor's units without scaling.
	            	if (displayRotation == Surface.ROTATION_0) {
	            		memsData.magX = event.values[0];
	            		memsData.magY = event.values[1];
	            		memsData.magZ = event.values[2];
	            	}
	            	else if (displayRotation == Surface.ROTATION_270) {
	            		memsData.magX = event.values[1];
	            		memsData.magY = -event.values[0];
	            		memsData.magZ = event.values[2];
	            	}
	            	else if (displayRotation == Surface.ROTATION_90) {
	            		memsData.magX = -event.values[1];
	            		memsData.magY = event.values[0];
	            		memsData.magZ = event.values[2];
	            	}
	            	else if (displayRotation == Surface.ROTATION_180) {
	            		memsData.magX = -event.values[0];
	            		memsData.magY = -event.values[1];
	            		memsData.magZ = event.values[2];
	            	}
	            	else {
	            		memsData.magX = event.values[0];
	            		memsData.magY = event.values[1];
	            		memsData.magZ = event.values[2];
	            	}
	            	break;
	                
	            // Rotation vector
	            case Sensor.TYPE_ROTATION_VECTOR:
	            	memsData.rotX = event.values[0];    
	            	memsData.rotY = event.values[1]; 
	            	memsData.rotZ = event.values[2];
	            	// rotationValue repeats the first rotation vector component.
	            	memsData.rotationValue = event.values[0];
	                break;
	                
	            case Sensor.TYPE_LINEAR_ACCELERATION:
	            	// Scaled like the accelerometer, but with no filtering or rotation remapping.
	            	memsData.linAccX = (-event.values[0])/SensorManager.GRAVITY_EARTH;
	            	memsData.linAccY = (-event.values[1])/SensorManager.GRAVITY_EARTH;
	            	memsData.linAccZ = (-event.values[2])/SensorManager.GRAVITY_EARTH;     	
	            	break;

	            	
	            case Sensor.TYPE_GYROSCOPE:
	            	// Gyroscope events arrive only for a sensor added through registerSensor,
	            	// since registerSensors does not include this type.
	            	memsData.gyroX = event.values[0];    
	            	memsData.gyroY = event.values[1]; 
	            	memsData.gyroZ = event.values[2];
	            	
	            	// Update batch settings with gyroscope data
	            	memsBatch.setHasGyroscope(true);
	            	memsBatch.setHasAngularRate(true);
	            	break;

				default:
					break;	            	
	        }	  
			
        	// Only update the batch if it is at least 15msec ahead
            if(event.timestamp - lastEventTime > 15000000.0*Math.pow(10, 0)) {
            	// Example: events at 0, 10 and 20 ms after the last added one add only the 20 ms
            	// event. Events in between still update memsData, so each snapshot holds the
            	// latest value of every sensor type.
            	lastEventTime = event.timestamp;
            	// The snapshot carries wall-clock milliseconds, while the spacing check above uses
            	// the event's nanosecond clock.
            	memsData.timestamp = System.currentTimeMillis();
            	MemsReading newReading = new MemsReading(memsData);
            	
				// Add reading to MemsBatch 
				memsBatch.addReading(newReading);
            }
		}	
	}
	
	private void flushData() {
		if(status == 2) { // Make sure status is RUNNING
			// Flushing does nothing unless the sensor is running, so after stopSensing any partial
			// batch stays where it is until the next start replaces it.
			if(dataObserver != null && memsBatch != null)
				dataObserver.onMeasurement(memsBatch);
			else if (false == missingObserverWarned){
				Logger.debug(this.getClass().getName(), "Missing observer");
				missingObserverWarned = true;
			}
			
			// Notify sensor observer of results
			if(observer != null){
				// The same batch object that went to the data listener is serialized here, before
				// it is replaced.
				observer.notifyOfNewData(TSENSORTYPE.MEMS, memsBatch.toBytes());
			}
			
			// Once data is enqueued, then reset the current MemsBatch 
			memsBatch = new MemsBatch();
		}
	}

	
	@Override
	public boolean startSensing() {
		// Only a ready sensor (status 1) may start, so a second call while running returns false
		// instead of registering the listeners twice.
		if(status != 1) { // Make sure the thread is ready
			Logger.debug(this.getClass().getName(), "Cannot start MEMS sensor: previous state = " + status);
			return false;
		}
		else if (!registerSensors()){
			status = -1;
			Logger.debug(this.getClass().getName(), "Cannot start MEMS sensor: not available = " + status);
			return false;
		}
		else{
			status = 2;
			idle = 0;
			return true;
		}
	}

	@Override
	public void stopSensing() {
		// Only a running sensor unregisters; in any other state the call is just logged.
		if(status != 2) {
			Logger.debug(this.getClass().getName(), "Cannot stop MEMS sensor: previous state = " + status);
			return;
		} else {
			unregisterAll();
			status = 1;
			idle = 1;
		}
	}
	

	@Override
	public boolean start() {
		Logger.info(this.getClass().getName(), "Starting Mems sensors from native .....");
		sendCommand(0, 0);
		// The result depends only on the context and its sensor service, not on the command just
		// sent.
		return checkAvailable();
	}

	@Override
	public boolean isRunning() {
		return (status == 2);
	}

	@Override
	public void stop() {
		Logger.info(this.getClass().getName(), "Stoping Mems sensors from native .....");
		sendCommand(1, 0);
	}

	@Override
	public boolean reset() {
		// A stop-then-start command pair is sent only while the sensor is running and active.
		if(status == 2 && idle == 0) {
			sendCommand(1, 0);
			sendCommand(0, 0);
		}
		
		return checkAvailable();
	}

	public boolean checkAvailable() {

		return hasSensorService();
	}

	public boolean hasSensorService() {
		// False when no context was given or the context returns no sensor service.
		return context != null && context.getSystemService(Context.SENSOR_SERVICE) != null;
	}
	
	@Override
	protected void finalize() {
		// Do nothing
	}

	

}
