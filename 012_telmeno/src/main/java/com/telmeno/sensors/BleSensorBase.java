package com.telmeno.sensors;

import android.os.Looper;

import com.telmeno.helpers.Logger;
import com.telmeno.models.BaseSensor;
import com.telmeno.models.BleAdvertisement;
import com.telmeno.models.BleMeasurement;
import com.telmeno.models.DataListener;
import com.telmeno.naosdk.api.TSENSORTYPE;

/**
 * BLE scanner sensor: collects the advertisements it receives into a BleMeasurement and hands the
 * batch to the listener and the sensor observer about once per second. Subclasses drive the
 * platform scanner in startSensing and stopSensing.
 */
public abstract class BleSensorBase extends BaseSensor {

	private DataListener listener;
	private BleMeasurement measurement = new BleMeasurement();
	private long lastFlushTime = 0;

	public void setListener(DataListener dl) {
		listener = dl;
	}

	public abstract boolean isBluetoothOn();

	@Override
	public void run() {
		Looper.prepare();
		idle = 1;
		Looper.loop();
	}

	/**
	 * Adds one advertisement; the batch goes out when the last one left over a second ago.
	 */
	protected synchronized void onAdvertisement(BleAdvertisement advertisement) {
		if (status != 2)
			return;
		measurement.addAdvertisement(advertisement);
		if (advertisement.timestamp - lastFlushTime > 1000) {
			lastFlushTime = advertisement.timestamp;
			BleMeasurement batch = measurement;
			measurement = new BleMeasurement();
			if (listener != null)
				listener.onMeasurement(batch);
			if (observer != null)
				observer.notifyOfNewData(TSENSORTYPE.BLE, batch.toBytes());
		}
	}

	@Override
	public boolean start() {
		Logger.info(this.getClass().getName(), "Starting BLE sensors from native .....");
		sendCommand(0, 0);
		return isBluetoothOn();
	}

	@Override
	public boolean isRunning() {
		return (status == 2);
	}

	@Override
	public void stop() {
		Logger.info(this.getClass().getName(), "Stoping BLE sensors from native .....");
		sendCommand(1, 0);
	}

	@Override
	public boolean reset() {
		if (status == 2 && idle == 0) {
			sendCommand(1, 0);
			sendCommand(0, 0);
		}
		return isBluetoothOn();
	}
}
