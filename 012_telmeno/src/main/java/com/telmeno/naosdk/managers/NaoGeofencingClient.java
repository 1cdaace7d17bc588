/*
 * Connects an app's geofencing listener either to the shared service manager or, when the key is
 * "emulator" in any letter case, to a local emulator client. The constructor sets up the shared
 * service holder, starts the service for real keys and copies bundled assets into the key's
 * storage folders. start() then registers the client and reapplies the stored power mode. Region
 * entry and exit events from the service become alert events, which every alert in NaoAlert.alerts
 * checks. Alerts that match, and errors, are posted to the listener on the main looper's thread.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.telmeno.callbacks.DebugListener;
import com.telmeno.callbacks.SyncCallback;
import com.telmeno.helpers.AssetCopier;
import com.telmeno.helpers.Logger;
import com.telmeno.helpers.ServiceUtils;
import com.telmeno.helpers.StoragePaths;
import com.telmeno.models.AlertEvent;
import com.telmeno.models.Fence;
import com.telmeno.models.NaoAlert;
import com.telmeno.models.Region;
import com.telmeno.naosdk.emulation.EmulatorGeofencingClient;
import com.telmeno.naosdk.api.CRegionData;
import com.telmeno.naosdk.api.INAOGeofencingClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofencingListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;

import java.io.File;

public class NaoGeofencingClient extends INAOGeofencingClient implements INAOServiceProvider {

    private ContextWrapper context;

    private String apiKey;

    private NAOGeofencingListener geofencingListener;

    private NAOSensorsListener sensorsListener;

    /**
     * Bound to the application's main looper, so every listener callback this class posts runs on
     * that thread.
     */
    private Handler handler;

    private SensorRequestForwarder callback;


    private TPOWERMODE powerMode;

    private DebugListener proxy;

    private SyncNotifier syncNotifier;

    /**
     * Created on the first start() with the emulator key and then reused by later starts. stop()
     * checks whether it is null to choose between stopping the emulator and unregistering from the
     * service.
     */
    private EmulatorGeofencingClient emulatorClient;


    StoragePaths paths;


    public NaoGeofencingClient(Context context, Class<?> nsClass, String apiKey, @NonNull NAOGeofencingListener geofencingListener, @NonNull NAOSensorsListener sensorsListener) {
        this.context = new ContextWrapper(context);
        this.apiKey = apiKey;
        this.geofencingListener = geofencingListener;
        this.sensorsListener = sensorsListener;
        handler = new Handler(this.context.getApplicationContext().getMainLooper());
        callback = new SensorRequestForwarder(handler, this.sensorsListener);
        syncNotifier = new SyncNotifier(handler);
        // The holder must exist before start(), stop(), synchronizeData() or setPowerMode() call
        // NaoServiceHolder.getInstance(). initInstance only creates it the first time.
        NaoServiceHolder.initInstance(this.context);
        paths = new StoragePaths(this.apiKey, context);
        if (!apiKey.equalsIgnoreCase("emulator")) {
            ServiceUtils.startNaoService(context, nsClass);
        } else {
            Logger.info(getClass().getName(), "Using EMULATOR_KEY");
        }
        // paths is set just above because copyAssets() writes into its key and root directories.
        copyAssets();
        proxy = new DebugListener(getApiKey(), this.context);
        // Only stored here; start() sends it to the service after registering.
        powerMode = TPOWERMODE.HIGH;
    }


    @Override
    public boolean start() {
        // The debug listener is started in both modes, before the key is checked.
        proxy.start();
        if (apiKey.equalsIgnoreCase("emulator")) {
            if (emulatorClient == null) {
                emulatorClient = new EmulatorGeofencingClient(geofencingListener, context);
            }
            emulatorClient.start();
            return true;
        } else {
            // Registers with the key and the sensor forwarder; the returned flag is what start()
            // reports.
            boolean result = NaoServiceHolder.getInstance().serviceManager.registerGeofencingClient(getApiKey(), this, callback);
            if (powerMode != null) {
                // Reapplies the stored mode, HIGH unless changed, so the newly registered client
                // runs at it.
                setPowerMode(powerMode);
            }
            return result;
        }
    }


    @Override
    public void stop() {
        if (emulatorClient != null) {
            emulatorClient.stop();
        } else {
            NaoServiceHolder.getInstance().serviceManager.unregisterGeofencingClient(this);
        }
    }


    @Override
    public String getApiKey() {
        return apiKey;
    }

    private void copyAssets() {
        AssetCopier assetCopier = new AssetCopier(context);
        // The pdbs asset folder is requested for the key directory on each construction.
        assetCopier.copyAssetDirectory("pdbs", paths.getKeyDir(), false);

        // app.json is copied only when no file exists at the config path, so an existing
        // configuration is left in place.
        if (!(new File(paths.getConfigPath())).exists()){
            assetCopier.copyAssetFile("app.json", paths.getKeyDir());
        }

        // Only the emulator key gets alerts_emulator.json, and it goes into the root directory
        // rather than the key directory.
        if (apiKey.equalsIgnoreCase("emulator")) {
            assetCopier.copyAssetFile("alerts_emulator.json", paths.getRootDir());
        }
    }


    @Override
    public void synchronizeData(NAOSyncListener synclistener) {
        if (!apiKey.equalsIgnoreCase("emulator")) {
            SyncCallback syncCallback = new SyncCallback(context, getApiKey(), synclistener);
            NaoServiceHolder.getInstance().serviceManager.synchronizeData(getApiKey(), syncCallback);
        } else {
            // With the emulator key nothing is downloaded; success is reported straight away,
            // posted to the main looper.
            syncNotifier.notifySyncSuccess(synclistener);
            Logger.info(getClass().getName(), "onSynchronizationSuccess....");

        }

    }


    private void fireAlert(final NaoAlert alert) {
        // An alert fires only if it is still listed in NaoAlert.alerts and is not marked for
        // analytics; otherwise it is dropped without a callback.
        if (NaoAlert.alerts.contains(alert) && !alert.isForAnalytics()) {
            Logger.debug(getClass().getName(), "fireAlert : " + alert.getName());
            if (geofencingListener != null) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (geofencingListener != null) {
                            geofencingListener.onFireNaoAlert(alert);
                        }
                    }
                };
                handler.post(r);
            }
        }
    }

    /**
     * Feeds one "EnterRule" event for the region to every listed alert, then fires each alert
     * whose check() passes after that event.
     */
    public void handleEnterRegion(Fence region) {
        Logger.debug(getClass().getName(), "didEnterRegion : " + region.getName());
        for (NaoAlert alert : NaoAlert.alerts) {
            alert.onEvent(new AlertEvent(region, "EnterRule", 0));
            if (alert.check()) {
                Logger.debug(getClass().getName(), "didEnterRegion : fireAlert : " + alert.getName());
                fireAlert(alert);
            }
        }
    }

    /**
     * Same loop as handleEnterRegion, but with an "ExitRule" event; each alert's own rules decide
     * whether an exit counts.
     */
    public void handleExitRegion(Fence region) {
        Logger.debug(getClass().getName(), "NaoMicroService: didExitRegion : " + region.getName());
        for (NaoAlert alert : NaoAlert.alerts) {
            alert.onEvent(new AlertEvent(region, "ExitRule", 0));
            if (alert.check())
                fireAlert(alert);
        }
    }

    @Override
    public void onEnterRegion(CRegionData cRegionData) {
        // The service passes only an id, so the region is looked up by that id before the alerts
        // are updated.
        handleEnterRegion(Region.findById(cRegionData.getRegionId()));

    }

    @Override
    public void onExitRegion(CRegionData cRegionData) {
        handleExitRegion(Region.findById(cRegionData.getRegionId()));
    }

    @Override
    public void onEnterSite(String naoSiteId) {
    }

    @Override
    public void onError(NAOERRORCODE naoerrorcode, String message) {
        // Errors reach the listener asynchronously on the main looper, not on the calling thread.
        if (geofencingListener != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (geofencingListener != null) {
                        geofencingListener.onError(naoerrorcode, message);
                    }
                }
            };
            handler.post(r);
        }

    }

    @Override
    public void setPowerMode(@NonNull TPOWERMODE powerMode) {
        this.powerMode = powerMode;
        // Forwarded to the service manager whichever key is in use, so it runs even before start()
        // or with the emulator key.
        NaoServiceHolder.getInstance().serviceManager.setGeofencingClientPowerMode(this.powerMode, this);
        Logger.debug(getClass().getName(), "Set Power Mode to " + this.powerMode.name());
    }

    @Override
    public TPOWERMODE getPowerMode() {
        return powerMode;
    }
}
