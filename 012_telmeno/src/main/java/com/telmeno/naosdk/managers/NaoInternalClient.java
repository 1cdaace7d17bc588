/*
 * Gives logging tools direct access to the shared service manager and sensor factory. It turns
 * logger sensor switches, pushed user positions and logging start and stop into service manager or
 * factory calls. Translated BLE lists go to the listener given at construction. registerLogger()
 * registers this client with the service manager and hands a logger listener to the sensor
 * factory.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.content.ContextWrapper;

import com.telmeno.helpers.DeviceInfoHelper;
import com.telmeno.models.BleMeasurement;
import com.telmeno.naosdk.api.INAOInternalClient;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;

public class NaoInternalClient extends INAOInternalClient {


    private ContextWrapper context;
    private LoggerNaoLocationListener loggerListener;


    public NaoInternalClient(Context context, LoggerNaoLocationListener loggerNaoLocationListener) {
        loggerListener = loggerNaoLocationListener;
        this.context = new ContextWrapper(context);

        // Creates the shared holder on first use so the other methods can call getInstance().
        NaoServiceHolder.initInstance(this.context);
    }

    /**
     * Only the context is used. The other parameters are ignored, and DeviceInfoHelper is initialised
     * only once.
     */
    public void initHelperContext(boolean isUseOsHDOP, String networkProvider, String osProvider) {
        if (DeviceInfoHelper.getInstance() == null)
            DeviceInfoHelper.initInstance(context.getApplicationContext());
    }

    public void setLoggingSensors(boolean wifi, boolean ble, boolean mems, boolean locos) {
        // The factory creates any missing sensors first, so this works before the native side has
        // requested any.
        NaoServiceHolder.getInstance().getSensorFactory().applyLoggingState(wifi, ble, mems, locos);
    }

    public void pushUserLocation(long time, double latitude, double longitude, double altitude, int floor) {
        // LocationFix takes longitude before latitude, the reverse of this method's parameters.
        // The floor is passed to the service separately.
        LocationFix fix = new LocationFix(time, longitude, latitude, altitude, 0, 0, true);
        NaoServiceHolder.getInstance().serviceManager.onNewUserLoc(fix, floor);
    }

    public void startLogging(String path, int memsRecording) {
        // Any non-zero value turns MEMS recording on, and it is set before logging starts.
        NaoServiceHolder.getInstance().serviceManager.setMemsRecording(memsRecording != 0);
        NaoServiceHolder.getInstance().serviceManager.startLoggingMeasurements(path);
    }

    public void stopLogging() {
        NaoServiceHolder.getInstance().serviceManager.stopLoggingMeasurements();
    }

    @Override
    public void onBleListTranslated(byte[] bytes) {
        // The raw bytes are parsed into a BleMeasurement and go to the constructor's listener, not
        // to the one given to registerLogger().
        BleMeasurement bleMeasurement = new BleMeasurement(bytes);
        loggerListener.onNewNativeBleListArray(bleMeasurement);
    }

    @Override
    public void onError(NAOERRORCODE errorCode, String errorId) {
    }

    public void registerLogger(LoggerNaoLocationListener loggerNaoLocationListener) {
        // The listener passed here goes to the sensor factory, which reports Wi-Fi and BLE counts
        // to it.
        NaoServiceHolder.getInstance().serviceManager.registerInternalClient(this,null);
        NaoServiceHolder.getInstance().setLoggerListener(loggerNaoLocationListener);
    }

    public void unregisterLogger() {
        // Only unregisters from the service; the factory keeps the last logger listener.
        NaoServiceHolder.getInstance().serviceManager.unregisterInternalClient(this);
    }

}
