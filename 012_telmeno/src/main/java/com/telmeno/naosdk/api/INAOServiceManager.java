/*
 * Declares the central service API backed by native code. It registers and unregisters several
 * kinds of clients and sets power modes, both globally and per client. It also starts and stops
 * processing, takes synchronization requests, user locations and measurement logging controls, and
 * reports versions, a beacon UUID and a root URL. An instance comes from the static native
 * getInstanceStatic, which receives the sensor proxy factory, thread factory, broker, device
 * information and a file path. The private proxy's methods each assert the destroyed flag and
 * forward the call with the stored native handle. Unregister and per-client power calls take only
 * the client object, so callers must keep the object they registered.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.TPOWERMODE;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class INAOServiceManager
{
    /**
     * Returns nothing, so any outcome can reach the caller only through the listener's
     * onSyncSuccess or onSyncFailure.
     */
    public abstract void synchronizeData(String m_request, INAOSyncListener cb_snycListener);

    public abstract void resetServices();

    /**
     * The result has the type that ISensorProxyFactory.create expects as its observer argument,
     * which is how the manager's observer can be connected to sensor creation.
     */
    public abstract ISensorObserver getSensorObserver();

    public abstract void setAndroidGeofenceInterface(IAndroidGeofencing geofencingInterface);

    /**
     * Registration takes a string id, the client and a sensor request listener, and reports the
     * outcome as a boolean. The Java layer neither interprets the id nor acts on the result.
     */
    public abstract boolean registerLocationClient(String id_locationClient, INAOLocationClient pp_locClient, ISensorRequestListener cb_sensorRequestListener);

    public abstract boolean unregisterLocationClient(INAOLocationClient pp_locClient);

    /**
     * Sets the power mode of one location client, picked by the client object, independently of
     * the global mode set by setPowerMode.
     */
    public abstract void setLocationClientPowerMode(TPOWERMODE dc_powerMode, INAOLocationClient pp_locClient);

    public abstract boolean registerGeofencingClient(String id_geofencingClient, INAOGeofencingClient pp_geofencingClient, ISensorRequestListener cb_sensorRequestListener);

    public abstract boolean unregisterGeofencingClient(INAOGeofencingClient pp_geofencingClient);

    public abstract void setGeofencingClientPowerMode(TPOWERMODE dc_powerMode, INAOGeofencingClient pp_geofencingClient);

    /**
     * Beacon region clients register here, but their power setter is named
     * setBeaconProximityClientPowerMode while taking the same INAOBeaconRegionClient type.
     */
    public abstract boolean registerBeaconRegionClient(String id_beaconRegionClient, INAOBeaconRegionClient pp_beaconRegionClient, ISensorRequestListener cb_sensorRequestListener);

    public abstract boolean unregisterBeaconRegionClient(INAOBeaconRegionClient pp_beaconRegionClient);

    public abstract void setBeaconProximityClientPowerMode(TPOWERMODE dc_powerMode, INAOBeaconRegionClient pp_beaconRegionClient);

    public abstract boolean registerAnalyticsClient(String id_analyticsClient, INAOAnalyticsClient pp_analyticsClient, ISensorRequestListener cb_sensorRequestListener);

    public abstract boolean unregisterAnalyticsClient(INAOAnalyticsClient pp_analyticsClient);

    public abstract void setAnalyticsClientPowerMode(TPOWERMODE dc_powerMode, INAOAnalyticsClient pp_analyticsClient);

    public abstract boolean registerBeaconReportingClient(String id_BeaconReportingClient, INAOBeaconReportingClient pp_BeaconReportingClient, ISensorRequestListener cb_sensorRequestListener);

    public abstract boolean unregisterBeaconReportingClient(INAOBeaconReportingClient pp_BeaconReportingClient);

    public abstract void setBeaconReportingClientPowerMode(TPOWERMODE dc_powerMode, INAOBeaconReportingClient pp_BeaconReportingClient);

    /**
     * Unlike every other register method, the internal client registers without a string id, with
     * only the client and a sensor request listener.
     */
    public abstract boolean registerInternalClient(INAOInternalClient pp_internalClient, ISensorRequestListener cb_sensorRequestListener);

    public abstract boolean unregisterInternalClient(INAOInternalClient pp_internalClient);

    public abstract void start();

    public abstract void stop();

    /**
     * The int is forwarded with no range check here, so zero or negative values reach native code
     * unchanged.
     */
    public abstract void setMainLoopSleepIntervalMs(int di_sleep);

    /**
     * Supplies a location fix together with an int of flags. The flag bits are not interpreted
     * anywhere in Java.
     */
    public abstract void onNewUserLoc(LocationFix m_user_loc, int ii_flags);

    public abstract void startLoggingMeasurements(String idopt_fileName);

    public abstract void stopLoggingMeasurements();

    public abstract void setMemsRecording(boolean ib_isRecording);

    public abstract void setPowerMode(TPOWERMODE dc_powerMode);

    public abstract TPOWERMODE getPowerMode();

    public abstract String getDatabaseVersions();

    public abstract String getExternalIBeaconUUID();

    /**
     * Static native factory and the only method in this class that yields a manager without
     * subclassing. It forwards all five arguments to native code and returns the resulting
     * INAOServiceManager.
     */
    public static native INAOServiceManager getInstanceStatic(ISensorProxyFactory pp_sensorFactory, IPlatformThreadFactory pp_threadFactory, ISynchroBroker pp_broker, DeviceInfo dt_deviceInfo, String id_filePath);

    public abstract String getSoftwareVersion();

    /**
     * The string is not checked in Java; getRootURL reads the current value back through its own
     * native call.
     */
    public abstract void setRootURL(String newRoot);

    public abstract String getRootURL();

    /**
     * Java side of a native manager. Each abstract method is routed to a private native method
     * whose name is prefixed by native_, with the handle always passed first and the other
     * arguments kept in order.
     */
    private static final class CppProxy extends INAOServiceManager
    {
        /**
         * Non-zero handle fixed at construction, so every native method below receives the same
         * value for this proxy's lifetime.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Zero is rejected because it cannot identify a native object; the exception prevents
            // a proxy that would pass zero to every native call.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // Atomic getAndSet returns the previous flag, so only the first destroy call, whether
            // explicit or from finalize, reaches nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            // Runs destroy when the garbage collector finalizes the proxy, so the native manager
            // is released even without an explicit destroy; it then defers to the superclass
            // finalizer.
            destroy();
            super.finalize();
        }

        @Override
        public void synchronizeData(String m_request, INAOSyncListener cb_snycListener)
        {
            // The assertion is evaluated only when the JVM runs with assertions enabled; with them
            // disabled the call is forwarded without this check.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_synchronizeData(this.nativeRef, m_request, cb_snycListener);
        }
        /**
         * JNI binds this declaration by class, package, method name and signature. Renaming it or
         * moving the class therefore requires matching changes in the native library.
         */
        private native void native_synchronizeData(long _nativeRef, String m_request, INAOSyncListener cb_snycListener);

        @Override
        public void resetServices()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_resetServices(this.nativeRef);
        }
        private native void native_resetServices(long _nativeRef);

        @Override
        public ISensorObserver getSensorObserver()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The observer is fetched from native code on every call; nothing is cached on the
            // Java side.
            return native_getSensorObserver(this.nativeRef);
        }
        private native ISensorObserver native_getSensorObserver(long _nativeRef);

        @Override
        public void setAndroidGeofenceInterface(IAndroidGeofencing geofencingInterface)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setAndroidGeofenceInterface(this.nativeRef, geofencingInterface);
        }
        private native void native_setAndroidGeofenceInterface(long _nativeRef, IAndroidGeofencing geofencingInterface);

        @Override
        public boolean registerLocationClient(String id_locationClient, INAOLocationClient pp_locClient, ISensorRequestListener cb_sensorRequestListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The boolean comes straight from native registration and is returned unchanged.
            return native_registerLocationClient(this.nativeRef, id_locationClient, pp_locClient, cb_sensorRequestListener);
        }
        private native boolean native_registerLocationClient(long _nativeRef, String id_locationClient, INAOLocationClient pp_locClient, ISensorRequestListener cb_sensorRequestListener);

        @Override
        public boolean unregisterLocationClient(INAOLocationClient pp_locClient)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Only the client object is passed; the id given at registration plays no part in
            // unregistering.
            return native_unregisterLocationClient(this.nativeRef, pp_locClient);
        }
        private native boolean native_unregisterLocationClient(long _nativeRef, INAOLocationClient pp_locClient);

        @Override
        public void setLocationClientPowerMode(TPOWERMODE dc_powerMode, INAOLocationClient pp_locClient)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Both the mode and the client go to native code, which decides how this per-client
            // mode interacts with the global one.
            native_setLocationClientPowerMode(this.nativeRef, dc_powerMode, pp_locClient);
        }
        private native void native_setLocationClientPowerMode(long _nativeRef, TPOWERMODE dc_powerMode, INAOLocationClient pp_locClient);

        @Override
        public boolean registerGeofencingClient(String id_geofencingClient, INAOGeofencingClient pp_geofencingClient, ISensorRequestListener cb_sensorRequestListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // As with location clients, the id, the client and the listener are forwarded in
            // order, and the native boolean is returned as is.
            return native_registerGeofencingClient(this.nativeRef, id_geofencingClient, pp_geofencingClient, cb_sensorRequestListener);
        }
        private native boolean native_registerGeofencingClient(long _nativeRef, String id_geofencingClient, INAOGeofencingClient pp_geofencingClient, ISensorRequestListener cb_sensorRequestListener);

        @Override
        public boolean unregisterGeofencingClient(INAOGeofencingClient pp_geofencingClient)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_unregisterGeofencingClient(this.nativeRef, pp_geofencingClient);
        }
        private native boolean native_unregisterGeofencingClient(long _nativeRef, INAOGeofencingClient pp_geofencingClient);

        @Override
        public void setGeofencingClientPowerMode(TPOWERMODE dc_powerMode, INAOGeofencingClient pp_geofencingClient)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setGeofencingClientPowerMode(this.nativeRef, dc_powerMode, pp_geofencingClient);
        }
        private native void native_setGeofencingClientPowerMode(long _nativeRef, TPOWERMODE dc_powerMode, INAOGeofencingClient pp_geofencingClient);

        @Override
        public boolean registerBeaconRegionClient(String id_beaconRegionClient, INAOBeaconRegionClient pp_beaconRegionClient, ISensorRequestListener cb_sensorRequestListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_registerBeaconRegionClient(this.nativeRef, id_beaconRegionClient, pp_beaconRegionClient, cb_sensorRequestListener);
        }
        private native boolean native_registerBeaconRegionClient(long _nativeRef, String id_beaconRegionClient, INAOBeaconRegionClient pp_beaconRegionClient, ISensorRequestListener cb_sensorRequestListener);

        @Override
        public boolean unregisterBeaconRegionClient(INAOBeaconRegionClient pp_beaconRegionClient)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_unregisterBeaconRegionClient(this.nativeRef, pp_beaconRegionClient);
        }
        private native boolean native_unregisterBeaconRegionClient(long _nativeRef, INAOBeaconRegionClient pp_beaconRegionClient);

        @Override
        public void setBeaconProximityClientPowerMode(TPOWERMODE dc_powerMode, INAOBeaconRegionClient pp_beaconRegionClient)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The Java name says proximity while the argument is a beacon region client. Keep both
            // names consistent with the native declaration below when renaming.
            native_setBeaconProximityClientPowerMode(this.nativeRef, dc_powerMode, pp_beaconRegionClient);
        }
        private native void native_setBeaconProximityClientPowerMode(long _nativeRef, TPOWERMODE dc_powerMode, INAOBeaconRegionClient pp_beaconRegionClient);

        @Override
        public boolean registerAnalyticsClient(String id_analyticsClient, INAOAnalyticsClient pp_analyticsClient, ISensorRequestListener cb_sensorRequestListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_registerAnalyticsClient(this.nativeRef, id_analyticsClient, pp_analyticsClient, cb_sensorRequestListener);
        }
        private native boolean native_registerAnalyticsClient(long _nativeRef, String id_analyticsClient, INAOAnalyticsClient pp_analyticsClient, ISensorRequestListener cb_sensorRequestListener);

        @Override
        public boolean unregisterAnalyticsClient(INAOAnalyticsClient pp_analyticsClient)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_unregisterAnalyticsClient(this.nativeRef, pp_analyticsClient);
        }
        private native boolean native_unregisterAnalyticsClient(long _nativeRef, INAOAnalyticsClient pp_analyticsClient);

        @Override
        public void setAnalyticsClientPowerMode(TPOWERMODE dc_powerMode, INAOAnalyticsClient pp_analyticsClient)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setAnalyticsClientPowerMode(this.nativeRef, dc_powerMode, pp_analyticsClient);
        }
        private native void native_setAnalyticsClientPowerMode(long _nativeRef, TPOWERMODE dc_powerMode, INAOAnalyticsClient pp_analyticsClient);

        @Override
        public boolean registerBeaconReportingClient(String id_BeaconReportingClient, INAOBeaconReportingClient pp_BeaconReportingClient, ISensorRequestListener cb_sensorRequestListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_registerBeaconReportingClient(this.nativeRef, id_BeaconReportingClient, pp_BeaconReportingClient, cb_sensorRequestListener);
        }
        private native boolean native_registerBeaconReportingClient(long _nativeRef, String id_BeaconReportingClient, INAOBeaconReportingClient pp_BeaconReportingClient, ISensorRequestListener cb_sensorRequestListener);

        @Override
        public boolean unregisterBeaconReportingClient(INAOBeaconReportingClient pp_BeaconReportingClient)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_unregisterBeaconReportingClient(this.nativeRef, pp_BeaconReportingClient);
        }
        private native boolean native_unregisterBeaconReportingClient(long _nativeRef, INAOBeaconReportingClient pp_BeaconReportingClient);

        @Override
        public void setBeaconReportingClientPowerMode(TPOWERMODE dc_powerMode, INAOBeaconReportingClient pp_BeaconReportingClient)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setBeaconReportingClientPowerMode(this.nativeRef, dc_powerMode, pp_BeaconReportingClient);
        }
        private native void native_setBeaconReportingClientPowerMode(long _nativeRef, TPOWERMODE dc_powerMode, INAOBeaconReportingClient pp_BeaconReportingClient);

        @Override
        public boolean registerInternalClient(INAOInternalClient pp_internalClient, ISensorRequestListener cb_sensorRequestListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The internal client has no id, so this native method takes one argument fewer than
            // the other register calls.
            return native_registerInternalClient(this.nativeRef, pp_internalClient, cb_sensorRequestListener);
        }
        private native boolean native_registerInternalClient(long _nativeRef, INAOInternalClient pp_internalClient, ISensorRequestListener cb_sensorRequestListener);

        @Override
        public boolean unregisterInternalClient(INAOInternalClient pp_internalClient)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_unregisterInternalClient(this.nativeRef, pp_internalClient);
        }
        private native boolean native_unregisterInternalClient(long _nativeRef, INAOInternalClient pp_internalClient);

        @Override
        public void start()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // start and stop return nothing, so no success or failure is reported to Java through
            // these calls.
            native_start(this.nativeRef);
        }
        private native void native_start(long _nativeRef);

        @Override
        public void stop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_stop(this.nativeRef);
        }
        private native void native_stop(long _nativeRef);

        @Override
        public void setMainLoopSleepIntervalMs(int di_sleep)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The sleep value passes through unchanged, including zero or negative numbers.
            native_setMainLoopSleepIntervalMs(this.nativeRef, di_sleep);
        }
        private native void native_setMainLoopSleepIntervalMs(long _nativeRef, int di_sleep);

        @Override
        public void onNewUserLoc(LocationFix m_user_loc, int ii_flags)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The flags travel as a plain int next to the fix, with no masking here.
            native_onNewUserLoc(this.nativeRef, m_user_loc, ii_flags);
        }
        private native void native_onNewUserLoc(long _nativeRef, LocationFix m_user_loc, int ii_flags);

        @Override
        public void startLoggingMeasurements(String idopt_fileName)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // A null file name is forwarded as a null reference; there is no check in Java.
            native_startLoggingMeasurements(this.nativeRef, idopt_fileName);
        }
        private native void native_startLoggingMeasurements(long _nativeRef, String idopt_fileName);

        @Override
        public void stopLoggingMeasurements()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_stopLoggingMeasurements(this.nativeRef);
        }
        private native void native_stopLoggingMeasurements(long _nativeRef);

        @Override
        public void setMemsRecording(boolean ib_isRecording)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setMemsRecording(this.nativeRef, ib_isRecording);
        }
        private native void native_setMemsRecording(long _nativeRef, boolean ib_isRecording);

        @Override
        public void setPowerMode(TPOWERMODE dc_powerMode)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setPowerMode(this.nativeRef, dc_powerMode);
        }
        private native void native_setPowerMode(long _nativeRef, TPOWERMODE dc_powerMode);

        @Override
        public TPOWERMODE getPowerMode()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The enum value produced by native code is handed back without mapping.
            return native_getPowerMode(this.nativeRef);
        }
        private native TPOWERMODE native_getPowerMode(long _nativeRef);

        @Override
        public String getDatabaseVersions()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getDatabaseVersions(this.nativeRef);
        }
        private native String native_getDatabaseVersions(long _nativeRef);

        @Override
        public String getExternalIBeaconUUID()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Each string getter makes a fresh native call; the returned string is not stored on
            // the Java side.
            return native_getExternalIBeaconUUID(this.nativeRef);
        }
        private native String native_getExternalIBeaconUUID(long _nativeRef);

        @Override
        public String getSoftwareVersion()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getSoftwareVersion(this.nativeRef);
        }
        private native String native_getSoftwareVersion(long _nativeRef);

        @Override
        public void setRootURL(String newRoot)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setRootURL(this.nativeRef, newRoot);
        }
        private native void native_setRootURL(long _nativeRef, String newRoot);

        @Override
        public String getRootURL()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getRootURL(this.nativeRef);
        }
        private native String native_getRootURL(long _nativeRef);
    }
}
