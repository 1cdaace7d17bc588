/*
 * Connects an app key to the native NAO service as a beacon proximity client. The constructor
 * builds a main-looper Handler and a SensorRequestForwarder, initialises NaoServiceHolder, starts
 * the service through proxyClass and copies the bundled "pdbs" assets. start registers this object
 * with the service manager under the key and then pushes the stored power mode. The service's
 * proximity, range and error callbacks are posted to the main thread before they reach the
 * listener. Region enter and exit callbacks are ignored.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.telmeno.callbacks.SyncCallback;
import com.telmeno.helpers.AssetCopier;
import com.telmeno.helpers.Logger;
import com.telmeno.helpers.ServiceUtils;
import com.telmeno.helpers.StoragePaths;
import com.telmeno.naosdk.api.CRegionData;
import com.telmeno.naosdk.api.INAOBeaconRegionClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.TBEACONSTATE;
import com.telmeno.naosdk.api.external.NAOBeaconProximityListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;

public class BeaconRegionManager extends INAOBeaconRegionClient implements INAOServiceProvider {
    private NAOBeaconProximityListener proximityListener;
    private NAOSensorsListener sensorsListener;
    private SensorRequestForwarder sensorsForwarder;
    private String apiKey;
    private ContextWrapper appContext;
    private SyncNotifier syncDispatcher;
    Handler mainHandler;
    /**
     * Set to LOW in the constructor. Every start() sends it again after registering, so a mode
     * chosen earlier survives a stop and restart.
     */
    private TPOWERMODE powerMode;

    public BeaconRegionManager(Context context, Class<?> proxyClass, String appKey, NAOBeaconProximityListener proximityListener, NAOSensorsListener sensorsListener) {
        this.appContext = new ContextWrapper(context);
        this.apiKey = appKey;

        this.proximityListener = proximityListener;
        this.sensorsListener = sensorsListener;

        // Callbacks to the listeners are posted here, so they always run on the main thread,
        // whatever thread the service calls from.
        mainHandler = new Handler(appContext.getApplicationContext().getMainLooper());
        sensorsForwarder = new SensorRequestForwarder(mainHandler, this.sensorsListener);
        syncDispatcher = new SyncNotifier(mainHandler);

        // Must run before start, stop or synchronizeData, because each of them calls
        // NaoServiceHolder.getInstance().serviceManager.
        NaoServiceHolder.initInstance(appContext);
        ServiceUtils.startNaoService(context, proxyClass);
        copyAssets();
        powerMode = TPOWERMODE.LOW;

    }


    /**
     *
     * @return the API_KEY defined at class creation.
     */
    @Override
    public String getApiKey() {
        return this.apiKey;
    }

    /**
     * Registers this client with the native service.
     * @return the result of the registration
     */
    @Override
    public boolean start() {
        // The power mode is applied after this registration attempt even when it returns false.
        // The registration result is still what start returns.
        boolean res = NaoServiceHolder.getInstance().serviceManager.registerBeaconRegionClient(getApiKey(), this, sensorsForwarder);
        if(powerMode != null){
            setPowerMode(powerMode);
        }
        return res;
    }

    /**
     * Unregisters this client from the native service.
     */
    @Override
    public void stop() {
        NaoServiceHolder.getInstance().serviceManager.unregisterBeaconRegionClient(this);
    }

    /**
     * Runs once, from the constructor.
     */
    private void copyAssets(){
        AssetCopier copier = new AssetCopier(appContext);
        // Copies into the ".nao" directory itself, not the key directory that StoragePaths gives
        // the other managers.
        copier.copyAssetDirectory("pdbs", new StoragePaths(null, this.appContext).getNaoDir(), false);
    }

    @Override
    public void synchronizeData(NAOSyncListener syncListener) {
        // The SyncCallback wraps the caller's listener with the context and key, and the service
        // manager reports the outcome through it.
        NaoServiceHolder.getInstance().serviceManager.synchronizeData(getApiKey(), new SyncCallback(appContext, getApiKey(), syncListener));
    }

    @Override
    public void onEnterRegion(CRegionData region) {

    }

    @Override
    public void onExitRegion(CRegionData region) {

    }

    @Override
    public void onProximityChange(final TBEACONSTATE state, final String sticker) {
        if(proximityListener != null){
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if(proximityListener != null){
                        proximityListener.onProximityChange(state, sticker);
                    }
                }
            };
            mainHandler.post(r);
        }
    }

    @Override
    public void onBeaconRange(final int accuracy, final String sticker) {
        if(proximityListener != null){
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if(proximityListener != null){
                        proximityListener.onBeaconRange(accuracy, sticker);
                    }
                }
            };
            mainHandler.post(r);
        }
    }

    @Override
    public void onError(final NAOERRORCODE error, final String errorMessage) {
        if(proximityListener != null){
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if(proximityListener != null){
                        proximityListener.onError(error, errorMessage);
                    }
                }
            };
            mainHandler.post(r);
        }
    }

    @Override
    public void setPowerMode(@NonNull TPOWERMODE powerMode) {
        this.powerMode = powerMode;
        NaoServiceHolder.getInstance().serviceManager.setBeaconProximityClientPowerMode(this.powerMode, this);
        Logger.log(this.getClass().getName(),"Set Power Mode to "+ this.powerMode.name());
    }
    @Override
    public TPOWERMODE getPowerMode(){
        return powerMode;
    }
}
