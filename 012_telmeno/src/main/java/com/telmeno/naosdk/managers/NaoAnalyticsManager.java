/*
 * Analytics client for the native NAO service, with an emulator mode. A key equal to "emulator",
 * ignoring case, skips starting the service and copies extra emulator files. In that mode start
 * runs an AnalyticsEmulator, and synchronizeData reports success at once. With any other key,
 * start registers with the service manager and applies the stored power mode, which defaults to
 * HIGH, and sync goes through SyncCallback. Errors are posted to the main thread before they reach
 * the listener.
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
import com.telmeno.helpers.SettingsStore;
import com.telmeno.helpers.StoragePaths;
import com.telmeno.naosdk.api.INAOAnalyticsClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOAnalyticsListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.emulation.AnalyticsEmulator;

import java.io.File;

public class NaoAnalyticsManager extends INAOAnalyticsClient implements INAOServiceProvider {
    private NAOAnalyticsListener analyticsListener;
    private String apiKey;
    private ContextWrapper appContext;
    private SensorRequestForwarder sensorsForwarder;
    private SyncNotifier syncDispatcher;
    Handler mainHandler;
    private TPOWERMODE powerMode;
    StoragePaths pathConfig;
    private AnalyticsEmulator analyticsEngine;

    public NaoAnalyticsManager(
        Context context,
        Class<?> proxyClass,
        String appKey,
        @NonNull NAOAnalyticsListener analyticsListener,
        @NonNull NAOSensorsListener sensorsListener) {

        appContext = new ContextWrapper(context);
        apiKey = appKey;
        // Built before copyAssets, which needs its key, config and root paths.
        this.pathConfig = new StoragePaths(appKey, context);

        this.analyticsListener = analyticsListener;

        SettingsStore.getInstance().setContext(context);
        // AndroidGeofencingManager's startRecoveryLocation reads this key back to build its
        // NAOLocationHandle. setContext runs first so the store has a context.
        SettingsStore.getInstance().putString("[logger]logs_app_key", appKey);

        mainHandler = new Handler(appContext.getApplicationContext().getMainLooper());
        sensorsForwarder = new SensorRequestForwarder(mainHandler, sensorsListener);
        syncDispatcher = new SyncNotifier(mainHandler);

        NaoServiceHolder.initInstance(appContext);

        // appKey must be non-null. "Emulator" and "EMULATOR" also select emulator mode, and in
        // that mode the service is never started.
        if (!appKey.equalsIgnoreCase("emulator")) {
            ServiceUtils.startNaoService(context, proxyClass);
        } else {
            Logger.logInfo(this.getClass().getName(), "Using EMULATOR_KEY");
        }
        copyAssets();
        powerMode = TPOWERMODE.HIGH;
    }

    @Override
    public String getApiKey() {
        return this.apiKey;
    }

    @Override
    public boolean start() {
        if (isEmulator()) {
            // The emulator is kept across start calls until stop() clears it, so a second start
            // calls start on the same instance. It receives this manager and the analytics
            // directory.
            if (analyticsEngine == null) {
                analyticsEngine = new AnalyticsEmulator(this, appContext, pathConfig.getAnalyticsDir());
            }
            analyticsEngine.start();
            return true;
        } else {
            String logsAppKey = "";
            boolean res = NaoServiceHolder.getInstance().serviceManager.registerAnalyticsClient(getApiKey(), this, sensorsForwarder);
            // As in BeaconRegionManager, the mode is sent after registration whatever the result.
            if (powerMode != null) {
                setPowerMode(powerMode);
            }
            return res;
        }
    }

    @Override
    public void stop() {
        // Picks the path by whether an emulator instance exists, not by the key. Clearing the
        // instance means the next start builds a new emulator.
        if (analyticsEngine != null) {
            analyticsEngine.stop();
            analyticsEngine = null;
        } else {
            NaoServiceHolder.getInstance().serviceManager.unregisterAnalyticsClient(this);
        }
    }

    @Override
    public void synchronizeData(NAOSyncListener syncListener) {
        if (!isEmulator()) {
            NaoServiceHolder.getInstance().serviceManager.synchronizeData(getApiKey(), new SyncCallback(appContext, getApiKey(), syncListener));
        } else {
            // In emulator mode the synchronization is reported as successful right away.
            syncDispatcher.notifySyncSuccess(syncListener);
            Logger.logInfo(getClass().getName(), "onSynchronizationSuccess....");
        }
    }

    private boolean isEmulator() {
        return this.getApiKey().equalsIgnoreCase("emulator");
    }

    private void copyAssets() {
        AssetCopier copier = new AssetCopier(appContext);
        copier.copyAssetDirectory("pdbs", this.pathConfig.getKeyDir(), false);
        File appDeclaration = new File(pathConfig.getConfigPath());
        if (!appDeclaration.exists()) {
            copier.copyAssetFile("app.json", pathConfig.getKeyDir());
        }

        // The emulator's input files go to the root directory, not the key directory used for pdbs
        // and app.json.
        if (isEmulator()) {
            copier.copyAssetFile("analytics_emulator.txt", pathConfig.getRootDir());
            copier.copyAssetFile("alerts_emulator.json", pathConfig.getRootDir());
        }
    }

    @Override
    public void onError(final NAOERRORCODE error, final String errorMessage) {
        // Checked once to skip posting and again on the main thread before the call.
        if (analyticsListener != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (analyticsListener != null) {
                        analyticsListener.onError(error, errorMessage);
                    }
                }
            };
            mainHandler.post(r);
        }
    }

    @Override
    public void setPowerMode(@NonNull TPOWERMODE powerMode) {
        // Stores the mode for the next start() and sends it to the service manager at once, in
        // both modes.
        this.powerMode = powerMode;
        NaoServiceHolder.getInstance().serviceManager.setAnalyticsClientPowerMode(this.powerMode, this);
        Logger.log(this.getClass().getName(), "Set Power Mode to " + this.powerMode.name());
    }

    @Override
    public TPOWERMODE getPowerMode() {
        return powerMode;
    }
}
