package com.telmeno.naosdk.managers;

import android.content.ContextWrapper;

import com.telmeno.callbacks.NativeCallbacks;
import com.telmeno.helpers.DeviceInfoHelper;
import com.telmeno.helpers.Logger;
import com.telmeno.helpers.StoragePaths;
import com.telmeno.naosdk.api.AndroidPlatformThreads;
import com.telmeno.naosdk.api.DeviceInfo;
import com.telmeno.naosdk.api.INAOServiceManager;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.StandInServiceManager;
import com.telmeno.naosdk.api.TMOBILETYPE;

/**
 * Process-wide holder for the native service manager and the sensor factory. getInstance() returns
 * null until initInstance() has been called by some client.
 */
public class NaoServiceHolder {

    private static NaoServiceHolder instance;
    private NaoSensorFactory sensorFactory;

    public INAOServiceManager serviceManager;

    /**
     * The first caller's context wins. Later calls return the existing instance whatever context
     * they pass.
     */
    public static NaoServiceHolder initInstance(ContextWrapper context) {
        if (instance == null) {
            Logger.info("NaoNativeCppProxy", "NaoNativeCppProxy : initInstance .......");
            instance = new NaoServiceHolder(context);
        }
        return instance;
    }

    public static final NaoServiceHolder getInstance() {
        return instance;
    }


    @Override
    protected void finalize() {
        serviceManager.stop();
    }

    private NaoServiceHolder(ContextWrapper context) {

        DeviceInfoHelper.initInstance(context);

        ContextWrapper appContext = new ContextWrapper(context.getApplicationContext());

        // loading shared library
        try {
            // A missing native library is only logged. The manager creation below then falls back to
            // the stand-in engine.
            System.loadLibrary("naojni");
        } catch (UnsatisfiedLinkError error) {
            Logger.error(getClass().getName(), "naojni : library not found! -- " + error.toString());
        }

        sensorFactory = new NaoSensorFactory(appContext);

        // The app's external files directory ".nao" is the data path passed to the native manager,
        // or the internal files directory ".nao" when external storage is unavailable.
        String appDataPath = new StoragePaths(null, appContext).getNaoDir();
        // The device id is the model name followed by the IMEI suffix, with no separator.
        String deviceId = DeviceInfoHelper.getInstance().getDeviceModel() + DeviceInfoHelper.getInstance().getImeiSuffix();
        DeviceInfo deviceInfo = new DeviceInfo(TMOBILETYPE.MOBILE_ANDROID, deviceId, DeviceInfoHelper.getInstance().getImeiSuffix(),
                System.getProperty("http.agent"), DeviceInfoHelper.getInstance().getOsVersion(), context.getPackageName());

        try {
        serviceManager = INAOServiceManager.getInstanceStatic(sensorFactory,new AndroidPlatformThreads(), new NativeCallbacks(),
                deviceInfo, appDataPath);
        } catch (UnsatisfiedLinkError error) {
            // Without naojni the Java stand-in engine serves the clients.
            serviceManager = new StandInServiceManager(appContext, sensorFactory);
        }

        AndroidGeofencingManager ano = new AndroidGeofencingManager(appContext);

        // set the java interface for geofencing
        serviceManager.setAndroidGeofenceInterface(ano);
    }

    public NaoSensorFactory getSensorFactory() {
        return sensorFactory;
    }

    public void setLoggerListener(LoggerNaoLocationListener loggerListener) {
        sensorFactory.setLoggerListener(loggerListener);
    }
}
