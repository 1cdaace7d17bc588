/*
 * Wraps the device's default magnetic field sensor without listening to it itself: startSensing
 * registers the sensor on a shared MemsSensor, so its events reach MemsSensor's processing and
 * batching, and stopSensing unregisters it there. The constructor starts a looper thread whose run
 * only marks the sensor idle. The start, stop and reset methods send commands through sendCommand,
 * and their results report only whether the hardware exists.
 */
package com.telmeno.sensors;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.telmeno.helpers.Logger;
import com.telmeno.models.BaseSensor;

public class MagnetometerSensor extends BaseSensor {

	private ContextWrapper context;
	private MemsSensor memsSensor;
	private Sensor magnetometer;

	public MagnetometerSensor(ContextWrapper context, MemsSensor memsSensor)
	{
		this.memsSensor = memsSensor; 
		
		SensorManager sensorMan = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// magnetometer stays null on devices without a magnetic field sensor, so isSupported
		// returns false and startSensing registers nothing.
		magnetometer = sensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		
		
		thread = new Thread(this);
		thread.setName("MS_Magneto_Thread");
		thread.start();
		
		if(context == null)
			status = -1;
		else
		{
			this.context = context;
			status = 1;
		}
		
	}
	
	@Override
	public void run() {
		Looper.prepare();
		
		idle = 1;

		Looper.loop();
	}
	
	@Override
	public boolean startSensing() {
		// Without a MemsSensor or a magnetometer nothing is registered, yet true is still returned
		// and status stays as it was.
		if(memsSensor != null && magnetometer != null){ 
			memsSensor.registerSensor(magnetometer);
			status = 2;
			idle = 0;	   	 
		}

		return true;
			
	}
	
	@Override
	public void stopSensing() {
		if(memsSensor != null)
			this.memsSensor.unregisterSensor(magnetometer);
		
		status = 1;
		idle = 1;
	}
	
	@Override
	public boolean start() {
		Logger.info(this.getClass().getName(), "Starting Mems Magneto sensors from native .....");
		sendCommand(0, 0);
		return isSupported();
	}
	
	@Override
	public boolean isRunning() {
		return  (status == 2);
	}
	
	@Override
	public void stop() {
		Logger.info(this.getClass().getName(), "Stoping Mems Magneto sensors from native .....");

		sendCommand(1, 0);
	}
	
	@Override
	public boolean reset() {
		// A stop-then-start command pair is sent only while the sensor is registered and active
		// (status 2, idle 0); the result reports hardware support either way.
		if(status == 2 && idle == 0) {
			sendCommand(1, 0);
			sendCommand(0, 0);
		}

		return isSupported();
	}
	
	public boolean isSupported() {

		return magnetometer != null;
	}

	@Override
	protected void finalize() {
		
		stopSensing();
	}
	
	
}
