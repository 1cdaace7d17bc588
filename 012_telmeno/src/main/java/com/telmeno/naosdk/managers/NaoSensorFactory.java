/*
 * Creates one sensor of each kind (OS location, BLE, Wi-Fi, MEMS and magnetometer) and keeps it.
 * Two users share these sensors: the native engine, which requests them through create() with its
 * own observer, and the logger, which switches them on and off through applyLoggingState(). A
 * sensor made for one user is reused by the other, and only its observer is replaced. Wi-Fi and
 * BLE sensors report measurements back to this factory, which passes access point and beacon
 * counts to the logger listener.
 */
package com.telmeno.naosdk.managers;

import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import com.telmeno.helpers.Logger;
import com.telmeno.models.BleMeasurement;
import com.telmeno.models.DataListener;
import com.telmeno.models.Measurement;
import com.telmeno.models.WifiMeasurement;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.ISensorProxyFactory;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.sensors.BleSensor43;
import com.telmeno.sensors.BleSensorBase;
import com.telmeno.sensors.MagnetometerSensor;
import com.telmeno.sensors.MemsSensor;
import com.telmeno.sensors.OsLocationSensor;
import com.telmeno.sensors.WifiSensor;

public class NaoSensorFactory extends ISensorProxyFactory implements DataListener {
    private ContextWrapper context;

    /**
     * Each field is created on the first request from either user and then reused. The BLE field
     * stays null when that sensor cannot be created.
     */
    protected OsLocationSensor locosSensor;
    protected BleSensorBase bleSensor;
    protected WifiSensor wifiSensor;
    protected MemsSensor memsSensor;
    protected MagnetometerSensor magnetoSensor;

    /**
     * Set through setLoggerListener(); while it is null, measurement counts are dropped.
     */
    private LoggerNaoLocationListener loggerListener;

    /**
     * Serializes onMeasurement() calls that may come from different sensors.
     */
    private Object lock = new Object();

    public void setLoggerListener(LoggerNaoLocationListener loggerListener) {
        this.loggerListener = loggerListener;
    }

    public NaoSensorFactory(ContextWrapper context) {
        this.context = context;
    }

    private boolean hasBluetoothPermission(ContextWrapper context) {
        // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted on the application context; if either
        // is missing, the method returns false.
        int writePermission = context.getApplicationContext().checkCallingOrSelfPermission( android.Manifest.permission.BLUETOOTH);
        int adminPermission = context.getApplicationContext().checkCallingOrSelfPermission( android.Manifest.permission.BLUETOOTH_ADMIN);
        return writePermission == PackageManager.PERMISSION_GRANTED && adminPermission == PackageManager.PERMISSION_GRANTED;
    }

    private boolean createBleSensor(ContextWrapper context, ISensorObserver observer) {
        if (!hasBluetoothPermission(context)) {
            Logger.info(getClass().getName(), "BLUETOOTH permission not granted to the given package ...");
            return  false;
        }
        // BLE needs API level 18 or later; on older versions bleSensor stays null and the method
        // returns false.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.info(getClass().getName(), "Device on version >= 4.3  -> Create BleSensor43");
            bleSensor = new BleSensor43(context, observer);
        } else {
            Logger.info(getClass().getName(), "BlueTooth not started for this android version : " + android.os.Build.VERSION.SDK_INT);
            return false;

        }
        return true;
    }

    /**
     * In sendCommand, 0 is used for start and 1 for stop. Sensors that could not be created, such as
     * BLE without permission, are skipped.
     */
    public void applyLoggingState(boolean wifi, boolean ble, boolean mems, boolean locos) {

        // Sensors are created first so the logger can switch them even if the native side never
        // requested them.
        ensureSensors();
        if (wifiSensor != null && wifi){
            wifiSensor.sendCommand(0, 1);
            Logger.info(getClass().getName(), "Starting wifi sensors from logger .....");
        }else if(wifiSensor != null && !wifi){
            wifiSensor.sendCommand(1, 1);
            Logger.info(getClass().getName(), "Stoping wifi sensors from logger .....");
        }
        if (bleSensor != null && ble){
            bleSensor.sendCommand(0, 1);
            Logger.info(getClass().getName(), "Starting ble sensors from logger .....");
        }else if(bleSensor != null && !ble){
            bleSensor.sendCommand(1, 1);
            Logger.info(getClass().getName(), "Stoping ble sensors from logger .....");
        }
        if (locosSensor != null && locos){
            locosSensor.sendCommand(0, 1);
            Logger.info(getClass().getName(), "Starting locos sensors from logger .....");
        }else if(locosSensor != null && !locos){
            locosSensor.sendCommand(1, 1);
            Logger.info(getClass().getName(), "Stoping locos sensors from logger .....");
        }
        if (memsSensor != null && mems){
            memsSensor.sendCommand(0, 1);
            Logger.info(getClass().getName(), "Starting ble sensors from logger .....");
        }else if(memsSensor != null && !mems){
            memsSensor.sendCommand(1, 1);
            Logger.info(getClass().getName(), "Stoping ble sensors from logger .....");
        }
    }
    /**
     * Sensors made here get no observer (null). Only Wi-Fi and BLE register this factory as
     * listener, so only their measurements reach onMeasurement().
     */
    private void ensureSensors(){
        if (wifiSensor == null){
            wifiSensor = new WifiSensor(context, null, false);
            wifiSensor.setListener(this);
        }

        if (bleSensor == null){
            if(createBleSensor(context, null)){
                bleSensor.setListener(this);
            }
        }

        if (memsSensor == null){
            memsSensor = new MemsSensor(context, null);
        }

        if (locosSensor == null){
            locosSensor = new OsLocationSensor(context, null);
        }

        if (magnetoSensor == null) {
            // The magnetometer is built on the MEMS sensor, which is why MEMS is created just
            // before it.
            magnetoSensor = new MagnetometerSensor(context, memsSensor);
        }
    }


    @Override
    public ISensorProxy create(TSENSORTYPE tsensortype, ISensorObserver iSensorObserver) {
        Logger.debug(getClass().getName(), "Create ISensorProxy from native : " + tsensortype);

        switch (tsensortype) {
            case LOCOS:
                if (locosSensor == null){
                    locosSensor = new OsLocationSensor(context, iSensorObserver);
                } else {
                    locosSensor.setObserver(iSensorObserver);
                }
                return locosSensor;
            case BLE:
                if (bleSensor == null){
                    if (createBleSensor(context, iSensorObserver)){
                        bleSensor.setListener(this);
                    } else {
                        // Without Bluetooth permission, or below API level 18, no BLE proxy is
                        // returned.
                        return null;
                    }
                } else {
                    bleSensor.setObserver(iSensorObserver);
                    // The listener is set again so that a reused sensor still reports to this
                    // factory.
                    bleSensor.setListener(this);
                }

                return bleSensor;
            case WIFI:
                if (wifiSensor == null){
                    wifiSensor = new WifiSensor(context, iSensorObserver, false);
                } else {
                    wifiSensor.setObserver(iSensorObserver);
                }
                // Set on both paths, so Wi-Fi counts reach the logger whichever path created the
                // sensor.
                wifiSensor.setListener(this);
                return wifiSensor;
            case MEMS:
                if (memsSensor == null){
                    memsSensor = new MemsSensor(context, iSensorObserver);
                } else {
                    memsSensor.setObserver(iSensorObserver);
                }
                return memsSensor;
            case MEMS_MAGNETO:
                // A new magnetometer is tied to the MEMS sensor, which is created first without
                // an observer if MEMS was not created yet. The observer is always applied.
                if (magnetoSensor == null){
                    if (memsSensor == null){
                        memsSensor = new MemsSensor(context, null);
                    }
                    magnetoSensor = new MagnetometerSensor(context, memsSensor);
                }
                magnetoSensor.setObserver(iSensorObserver);
                return magnetoSensor;
            default:
                Logger.info(getClass().getName(), "sensorType problem ...");
                return null;
        }

    }

    @Override
    public void onStateChanged(boolean state) {
        // State changes from the sensors are not used.
        return;
    }

    @Override
    public void onMeasurement(Measurement measurement) {

        synchronized(lock) {
            // The class is compared exactly, so a subclass of either measurement type matches
            // neither branch and is ignored.
            if (measurement.getClass() == WifiMeasurement.class) {
                final int wifiAPsNumber = ((WifiMeasurement) measurement).size();
                if (loggerListener != null) {
                    loggerListener.NotifyWifiAPsNumberUpdate(wifiAPsNumber);
                }
            }else if (measurement.getClass() == BleMeasurement.class) {
                // For BLE the logger receives the number of advertisements in the measurement.
                final int beaconCount = ((BleMeasurement) measurement).getAdvertisementCount();
                if (loggerListener != null) {
                    loggerListener.NotifyBleBeaconsNumberUpdate(beaconCount);
                }
            }
        }
    }
}
