/*
 * Connects an app key to the native NAO service as a beacon reporting client. The constructor
 * initialises NaoServiceHolder, starts the service through proxyClass and copies the "pdbs"
 * assets, plus "app.json" when missing, into the key directory. start and stop register and
 * unregister this object with the service manager. Errors are posted to the main thread before
 * they reach the listener, and sensor requests go through a SensorRequestForwarder on the same
 * Handler. The power mode is fixed.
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
import com.telmeno.naosdk.api.INAOBeaconReportingClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOBeaconReportingListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;

import java.io.File;

public class BeaconReportingManager extends INAOBeaconReportingClient implements INAOServiceProvider {

    private NAOBeaconReportingListener reportingListener;
    private NAOSensorsListener sensorsListener;
    private String apiKey;
    private ContextWrapper appContext;
    private Handler mainHandler;
    private SensorRequestForwarder sensorsForwarder;
    private StoragePaths pathConfig;

    public BeaconReportingManager(Context context, Class<?> proxyClass, String appKey, NAOBeaconReportingListener reportingListener, NAOSensorsListener sensorsListener){

        this.appContext = new ContextWrapper(context);
        this.reportingListener = reportingListener;
        this.sensorsListener = sensorsListener;
        mainHandler = new Handler(appContext.getApplicationContext().getMainLooper());
        this.sensorsForwarder = new SensorRequestForwarder(mainHandler, this.sensorsListener);
        this.apiKey = appKey;

        NaoServiceHolder.initInstance(appContext);
        ServiceUtils.startNaoService(context, proxyClass);

        // Keyed by the app key, and built before copyAssets, which reads its key directory and
        // config path.
        pathConfig = new StoragePaths(apiKey, context);
        copyAssets();
    }

    @Override
    public String getApiKey(){
        return this.apiKey;
    }

    @Override
    public boolean start(){
        // Returns the service manager's registration result without applying any power mode.
        return NaoServiceHolder.getInstance().serviceManager.registerBeaconReportingClient(getApiKey(), this, this.sensorsForwarder);
    }

    @Override
    public void stop(){
        NaoServiceHolder.getInstance().serviceManager.unregisterBeaconReportingClient(this);
    }

    @Override
    public void onError(final NAOERRORCODE error, final String message){
        // Checked once here to skip posting and again on the main thread before the call.
        if(reportingListener != null){
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if(reportingListener != null){
                        reportingListener.onError(error, message);
                    }
                }
            };
            mainHandler.post(r);
        }
    }

    @Override
    public void synchronizeData(NAOSyncListener syncListener){
        NaoServiceHolder.getInstance().serviceManager.synchronizeData(getApiKey(), new SyncCallback(appContext, getApiKey(), syncListener));
    }

    private void copyAssets(){
        AssetCopier copier = new AssetCopier(appContext);
        copier.copyAssetDirectory("pdbs", this.pathConfig.getKeyDir(), false);

        // app.json is copied only when the config file does not exist, so a file already in the
        // key directory is never overwritten on construction.
        File appDeclaration = new File(pathConfig.getConfigPath());
        if(!appDeclaration.exists()){
            copier.copyAssetFile("app.json", pathConfig.getKeyDir());
        }
    }

    @Override
    public void setPowerMode(@NonNull TPOWERMODE powerMode) {
        // Only logs the call. The mode is not stored or sent to the service.
        Logger.log(this.getClass().getName(), "set Power Mode has no effect for Beacon Reporting client");
    }

    @Override
    public TPOWERMODE getPowerMode() {
        // Beacon reporting always runs in low power mode
        return TPOWERMODE.LOW;
    }
}
