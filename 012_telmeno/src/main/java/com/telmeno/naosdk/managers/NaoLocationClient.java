/*
 * Delivers indoor location fixes to an app's location listener, taken either from the shared
 * service manager or, when the key is "emulator" in any letter case, from a local emulator client.
 * The constructor stores the key in SettingsStore, sets up the shared holder, starts the service
 * for real keys and copies bundled assets. start() registers the client and reapplies the stored
 * power mode. Incoming fixes become android.location.Location objects and fix statuses are mapped
 * to LocationProvider constants. Every listener callback is posted to the main looper's thread,
 * and negative headings also trigger a rate-limited compass calibration request.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.telmeno.callbacks.SyncCallback;
import com.telmeno.helpers.AssetCopier;
import com.telmeno.helpers.Logger;
import com.telmeno.helpers.ServiceUtils;
import com.telmeno.helpers.SettingsStore;
import com.telmeno.helpers.StoragePaths;
import com.telmeno.naosdk.emulation.EmulatorLocationClient;
import com.telmeno.naosdk.api.INAOLocationClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.api.external.TPOWERMODE;

public class NaoLocationClient extends INAOLocationClient implements INAOServiceProvider {

    private String apiKey;

    private ContextWrapper context;

    private NAOLocationListener locationListener;

    private NAOSensorsListener sensorsListener;

    private SyncNotifier syncNotifier;

    private TPOWERMODE powerMode;

    private EmulatorLocationClient emulatorClient;


    StoragePaths paths;


    /**
     * Static, so the 30-second gap between calibration requests is shared by all instances of this
     * class.
     */
    private static long lastCompassCheck = 0;
    /**
     * Only true inside checkCompassCalibration(), which sets and clears it within one call.
     */
    private boolean calibrationRequested = false;

    private NAOSyncListener syncListener;

    Handler handler;
    private SensorRequestForwarder sensorCallback;


    @Override
    public String getApiKey() {
        return apiKey;
    }


    public NaoLocationClient(Context context, Class<?> nsClass, String apiKey, @NonNull NAOLocationListener locationListener, @NonNull NAOSensorsListener sensorsListener) {
        this.context = new ContextWrapper(context);
        this.apiKey = apiKey;
        this.locationListener = locationListener;
        this.sensorsListener = sensorsListener;
        this.paths = new StoragePaths(this.apiKey, context);
        // SettingsStore needs its context before the key is stored under "[logger]logs_app_key".
        SettingsStore.getInstance().setContext(context);
        SettingsStore.getInstance().putString("[logger]logs_app_key", this.apiKey);
        handler = new Handler(this.context.getApplicationContext().getMainLooper());
        sensorCallback = new SensorRequestForwarder(handler, this.sensorsListener);
        syncNotifier = new SyncNotifier(handler);
        NaoServiceHolder.initInstance(this.context);
        if (!apiKey.equalsIgnoreCase("emulator")) {
            ServiceUtils.startNaoService(context, nsClass);
        } else {
            Logger.info(getClass().getName(), "Using EMULATOR_KEY");
        }
        // The copies run after paths is set, because both targets come from it.
        copyAssets();
        powerMode = TPOWERMODE.HIGH;
    }

    private void copyAssets(){
        AssetCopier assetCopier = new AssetCopier(context);
        assetCopier.copyAssetDirectory("pdbs", paths.getKeyDir(),  false);
        // nao.kml goes to the root directory, while the pdbs folder goes to the key directory.
        assetCopier.copyAssetFile("nao.kml", paths.getRootDir());
    }


    @Override
    public boolean start() {

        if (apiKey.equalsIgnoreCase("emulator")) {
            if (emulatorClient == null) {
                // Created once, with this client passed in, and reused by later starts.
                emulatorClient = new EmulatorLocationClient(this, context);
            }
            emulatorClient.start();
            return true;
        } else {
            boolean result = NaoServiceHolder.getInstance().serviceManager.registerLocationClient(getApiKey(), this, sensorCallback);
            if (powerMode != null) {
                // Reapplies the stored mode, HIGH by default, right after registering.
                setPowerMode(powerMode);
            }
            return result;
        }

    }

    @Override
    public void stop() {
        // Stops the emulator if it was ever created, otherwise unregisters from the service.
        if (emulatorClient != null) {
            emulatorClient.stop();
        } else {
            NaoServiceHolder.getInstance().serviceManager.unregisterLocationClient(this);
        }
    }

    @Override
    public void synchronizeData(NAOSyncListener synclistener) {
        // Kept in a field as well as being passed to SyncCallback.
        this.syncListener = synclistener;
        if (!apiKey.equalsIgnoreCase("emulator")) {
            SyncCallback syncCallback = new SyncCallback(context, getApiKey(), this.syncListener);
            NaoServiceHolder.getInstance().serviceManager.synchronizeData(getApiKey(), syncCallback);
        } else {
            syncNotifier.notifySyncSuccess(synclistener);
            Logger.info(getClass().getName(), "onSynchronizationSuccess....");
        }
    }

    public void checkCompassCalibration() {
        // Example: the first call finds lastCompassCheck at 0, so the gap exceeds 30000 ms and a
        // request is made. A call 10 s later finds a gap of 10000 ms and does nothing.
        if (!calibrationRequested && System.currentTimeMillis() - lastCompassCheck > 30000) {
            calibrationRequested = true;
        }


        if (calibrationRequested == true) {
            // The time is stamped before posting, so the next 30 seconds are blocked at once.
            lastCompassCheck = System.currentTimeMillis();

            if (sensorsListener != null) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (sensorsListener != null)
                            sensorsListener.requiresCompassCalibration();
                    }
                };
                handler.post(r);
            }

            calibrationRequested = false;
        }
    }

    /**
     * Counts fixes whose accuracy came in above 1000.
     */
    private int largeAccuracyCount = 0;

    @Override
    public void onNewLocation(LocationFix locFix) {
        final Location location = new Location("NAOSDK");

        location.setTime(locFix.getTime());
        // X is longitude and Y is latitude; swapping them would transpose the coordinates.
        location.setLongitude(locFix.getX());
        location.setLatitude(locFix.getY());
        location.setAltitude(locFix.getZ());

        // Fixes off the graph lose the altitude that was set just above.
        if (locFix.getIsOnGraph() == false) {
            location.removeAltitude();
        }

        double accur = locFix.getHrzAccuracy();
        // Zero or negative accuracy leaves the Location without accuracy. Values above 1000 are
        // reduced by 1000 first, so 1012.5 becomes 12.5.
        if (accur > 0.0f) {
            if (accur > 1000) {
                accur -= 1000;
                largeAccuracyCount++;
                if (largeAccuracyCount == 10) {
                }
            }

            location.setAccuracy((float)accur);
        }

        float heading = (float) locFix.getHeading();
        // The bearing is folded into [0, 360): -90 becomes 270 and asks for compass calibration,
        // -450 becomes 270, and 450 becomes 90. Headings below -720, or 720 and above, set no
        // bearing.
        if (heading >= 0 && heading < 360) {
            location.setBearing(heading);
        } else if (heading < 0 && heading >= -360) {
            location.setBearing(heading + 360);
            checkCompassCalibration();
        } else if (heading < -360 && heading >= -720) {
            location.setBearing(heading + 720);
        } else if (heading < 720 && heading >= 360) {
            location.setBearing(heading - 360);
        }

        Bundle bundle = new Bundle();
        // The bundle stores the heading as it was read, before folding.
        bundle.putFloat("heading_accuracy", heading);
        location.setExtras(bundle);


        if (locationListener != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (locationListener != null) {
                        locationListener.onLocationChanged(location);
                    }
                }
            };
            // The Location is final so that the posted task can deliver it later on the main
            // looper.
            handler.post(r);
        }

    }

    @Override
    public void onStatusChanged(TNAOFIXSTATUS tnaofixstatus) {
        // Mapped before posting, so the task only carries an int.
        final int status = mapFixStatus(tnaofixstatus);

        if (locationListener != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (locationListener != null) {
                        locationListener.onLocationStatusChanged(status);
                    }
                }
            };
            handler.post(r);
        }

    }

    private int mapFixStatus(TNAOFIXSTATUS tnaofixstatus) {
        switch (tnaofixstatus) {
            case NAO_OUT_OF_SERVICE:
                return LocationProvider.OUT_OF_SERVICE;
            case NAO_TEMPORARY_UNAVAILABLE:
                return LocationProvider.TEMPORARILY_UNAVAILABLE;
            case NAO_FIX_AVAILABLE:
                return LocationProvider.AVAILABLE;
        }

        // Any status not listed comes back as -1.
        return -1;
    }


    @Override
    public void onEnterSite(final String naoSiteId) {
        if (locationListener != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (locationListener != null) {
                        locationListener.onEnterSite(naoSiteId);
                    }
                }
            };
            handler.post(r);
        }

    }


    @Override
    public void onError(final NAOERRORCODE naoerrorcode, final String message) {
        if (locationListener != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (locationListener != null) {
                        locationListener.onError(naoerrorcode, message);
                    }
                }
            };
            handler.post(r);
        }

    }


    @Override
    public void setPowerMode(@NonNull TPOWERMODE powerMode) {
        this.powerMode = powerMode;
        // Sent to the service manager in both modes; start() sends it again after registering.
        NaoServiceHolder.getInstance().serviceManager.setLocationClientPowerMode(this.powerMode, this);
        Logger.debug(getClass().getName(), "Set Power Mode to " + this.powerMode.name());
    }

    @Override
    public TPOWERMODE getPowerMode() {
        return powerMode;
    }

    public String getDatabaseVersions() {
        // Read straight from the service manager; the emulator is not consulted.
        return NaoServiceHolder.getInstance().serviceManager.getDatabaseVersions();
    }

}
