/*
 * Registers circular geofences with Google Play services through AndroidGeofencingRegisterer and
 * reacts to the enter and exit broadcasts they produce. start registers the broadcast receiver,
 * converts the GeofencePDB entries into Geofence objects and passes them to the registerer with
 * this object as its callback. The ApiClientCallback methods record the client's state in
 * apiClientState, and stop reads that state to decide whether to unregister. On an enter broadcast
 * for a non-logger app that is not alive, it starts a NAOLocationHandle with this object as
 * listener. The first site entry from that handle shows a wake-up notification and stops the
 * handle, and an exit broadcast also stops it.
 */
package com.telmeno.naosdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;
import com.telmeno.helpers.LogUtils;
import com.telmeno.helpers.Logger;
import com.telmeno.helpers.ServiceUtils;
import com.telmeno.helpers.SettingsStore;
import com.telmeno.naosdk.api.GeofencePDB;
import com.telmeno.naosdk.api.IAndroidGeofencing;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOLocationHandle;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.controllers.AndroidGeofencingRegisterer;

import java.util.ArrayList;
import java.util.List;

public class AndroidGeofencingManager extends IAndroidGeofencing implements NAOLocationListener, NAOSensorsListener, ApiClientCallback {
    protected ContextWrapper appContext;
    protected AndroidGeofencingRegisterer geofenceController;
    /**
     * Starts as unknown. Only onApiClientConnected and onGeofencesRegistered set a state that lets
     * stop() call unregister, so a stop before either callback skips unregistering.
     */
    protected com.telmeno.geofencing.ApiClientState apiClientState = com.telmeno.geofencing.ApiClientState.ApiClientUnknown;
    /**
     * Registered on appContext by registerGeofenceReceiver for the two geofence actions. Any other
     * action falls through both branches and is ignored.
     */
    protected BroadcastReceiver geofenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telmeno.naosdk.ENTER_GEOFENCE".equals(action)) {
                Logger.log(getClass().getName(), "*************ENTER_GEOFENCE_INTENT_ACTION**********************");

                // Binds the shared SettingsStore to the receiving context before the lookups below
                // and before startRecoveryLocation reads the logs app key.
                SettingsStore.getInstance().setContext(context);

                // The constructor and NaoServiceManager store the package name under this key. If
                // it is null or contains "naologger", recovery is skipped and the enter is only
                // logged.
                String appName = SettingsStore.getInstance().getStringFromContext("[logger]app_name", context);
                // Recovery location is not started for the logger application
                if (appName != null && !appName.contains("naologger")) {
                    // Recovery location starts only when ServiceUtils reports the app as not
                    // alive. If the app is running, nothing more happens.
                    if (!ServiceUtils.isAppAlive(context)) {
                        Logger.log(getClass().getName(), "*************ENTER_GEOFENCE_INTENT_ACTION:startRecoveryLocation**********************");
                        startRecoveryLocation(context);
                    }
                }
            } else if ("com.telmeno.naosdk.EXIT_GEOFENCE".equals(action)) {
                Logger.log(getClass().getName(), "*************EXIT_GEOFENCE_INTENT_ACTION**********************");
                // Stops only a handle started by an earlier enter broadcast. If no handle exists,
                // nothing happens.
                stopLocationHandle();
            }
        }
    };
    private boolean geofencesRegistered;
    protected boolean receiverRegistered;
    private NAOLocationHandle locationHandle;

    private void stopLocationHandle() {
        if (locationHandle != null) {
            locationHandle.stop();
        }

    }

    /**
     * Replaces appContext with a wrapper of the broadcast's context, so showWakeUpNotification
     * later reads settings through it. Passes this object as both location and sensors listener,
     * so the handle's site entries arrive at onEnterSite. The logs app key is the value
     * NaoAnalyticsManager stores at construction.
     */
    private void startRecoveryLocation(Context context) {
        this.appContext = new ContextWrapper(context);
        NaoServiceHolder.initInstance(appContext);
        String logsAppKey = SettingsStore.getInstance().getStringFromContext("[logger]logs_app_key", context);
        locationHandle = new NAOLocationHandle(context, null, logsAppKey, this, this);
        locationHandle.start();
    }

    /**
     * Stores the package name under "[logger]app_name". The receiver compares it with "naologger",
     * and showWakeUpNotification logs it.
     */
    public AndroidGeofencingManager(ContextWrapper context) {
        SettingsStore.getInstance().putString("[logger]app_name", context.getApplicationContext().getPackageName());

        this.appContext = context;
        this.geofenceController =
            new AndroidGeofencingRegisterer(context.getApplicationContext());
    }

    /**
     * receiverRegistered lets unregisterGeofenceReceiver skip the unregister call when the
     * receiver was never registered.
     */
    protected final void registerGeofenceReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telmeno.naosdk.ENTER_GEOFENCE");
        intentFilter.addAction("com.telmeno.naosdk.EXIT_GEOFENCE");
        appContext.registerReceiver(this.geofenceReceiver, intentFilter);
        this.receiverRegistered = true;
    }

    @Override
    public void start(ArrayList<GeofencePDB> geofenceList) {
        Logger.logInfo(this.getClass().getName(), "Staring Android geofencing from native .....");

        // The receiver is registered even when the list is empty or every radius is zero, so
        // stop() must still run to unregister it. geofenceList must be non-null, because size() is
        // called on it.
        this.registerGeofenceReceiver();
        if (geofenceController != null && geofenceList.size() > 0) {
            this.geofenceController.setCallback(this);
            List geofences = this.buildGeofences(geofenceList);
            // Checks the built list as well as the input, because entries without a positive
            // radius are dropped. For example, radii 50 and 0 give one fence, and radii 0 and -3
            // register nothing.
            if (geofences.size() > 0) {
                Logger.log(this.getClass().getName(), "Register geofences ...");

                this.geofenceController.register(geofences);
                this.geofencesRegistered = true;
            }
        }

    }

    @Override
    public void stop() {
        Logger.logInfo(this.getClass().getName(), "Stoping Android geofencing from native .....");

        // Unregisters only when connected or registered. When suspended, failed or still unknown,
        // it skips the controller and only tears down the receiver.
        if (this.geofenceController != null && (this.apiClientState == com.telmeno.geofencing.ApiClientState.ApiClientConnected
            || this.apiClientState == com.telmeno.geofencing.ApiClientState.GeofencesRegisteredSuccessfull)) {
            this.geofenceController.unregister();
        }

        this.geofencesRegistered = false;
        this.unregisterGeofenceReceiver();
    }

    public void unregisterGeofenceReceiver() {
        if (this.receiverRegistered) {
            this.appContext.unregisterReceiver(this.geofenceReceiver);
            this.receiverRegistered = false;
        }
    }

    /**
     * Each fence never expires and fires on both enter and exit. Entries with a radius of zero or
     * less are skipped, so radii 100, 0 and -5 produce a list of one.
     */
    protected List<Geofence> buildGeofences(List<GeofencePDB> geofenceList) {

        List geofences = new ArrayList();

        for (GeofencePDB geofence : geofenceList) {
            Logger.log(this.getClass().getName(), "getGeofenceList >> " + geofence.getName() + " -  lat:" + geofence.getLat() + " lon:" + geofence.getLon() + " radius:" + geofence.getRadius());

            if (geofence.getRadius() > 0) {
                // The geofence name becomes the request id, so duplicate names share one id.
                geofences.add((new Geofence.Builder()).setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).setRequestId(geofence.getName()).setCircularRegion(geofence.getLat(), geofence.getLon(), geofence.getRadius()).build());
            }
        }


        return geofences;
    }

    @Override
    public void onApiClientConnected() {
        this.apiClientState = com.telmeno.geofencing.ApiClientState.ApiClientConnected;
        Logger.log(this.getClass().getName(), "ApiClient -- CONNECTED");

    }

    @Override
    public void onApiClientSuspended() {
        this.apiClientState = com.telmeno.geofencing.ApiClientState.ApiClientSuspended;
        Logger.log(this.getClass().getName(), "ApiClient -- SUSPENDED");
    }

    @Override
    public void onApiClientConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection leaves this state in place, so a later stop() does not call
        // unregister on the controller.
        this.apiClientState = com.telmeno.geofencing.ApiClientState.ApiClientConnectionFailed;
        Logger.log(this.getClass().getName(), "ApiClient -- FAILED");
    }

    @Override
    public void onGeofencesRegistered() {
        // Also counts as connected for stop(), which unregisters from this state too.
        this.apiClientState = com.telmeno.geofencing.ApiClientState.GeofencesRegisteredSuccessfull;
        Logger.log(this.getClass().getName(), "ApiClient -- REGISTER SUCCESSFUL");
    }

    @Override
    public void onEnterSite(String poiId) {
        // Fires for site entries from the recovery NAOLocationHandle. The notification comes
        // first, then the handle is stopped, so recovery location ends at the first site entered.
        // poiId is ignored.
        showWakeUpNotification();
        stopLocationHandle();
    }

    /**
     * Uses the class named by "[logger]wake_up_notifier", created through its no-argument
     * constructor, or a plain NAOWakeUpNotifier when that setting is absent. A missing class, a
     * failed instantiation or a type that is not a NAOWakeUpNotifier is printed and caught, and no
     * notification is shown.
     */
    private void showWakeUpNotification() {
        NAOWakeUpNotifier waker = null;
        try {

            String wakeUpMechamism = SettingsStore.getInstance().getStringFromContext("[logger]wake_up_notifier", appContext.getApplicationContext());
            if (wakeUpMechamism != null) {
                Class<?> wakerClass = Class.forName(wakeUpMechamism);
                waker = (NAOWakeUpNotifier) wakerClass.newInstance();
            } else {
                waker = new NAOWakeUpNotifier();
            }

            waker.setContext(appContext.getApplicationContext());
            String appName = SettingsStore.getInstance().getStringFromContext("[logger]app_name", appContext.getApplicationContext());
            LogUtils.logDebug("Waking up the application ............. " + appName);
            waker.showNotification();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

    }

    /**
     * Exits are not handled here. The EXIT_GEOFENCE broadcast stops the handle instead.
     */
    @Override
    public void onExitSite(String poiId) {
    }

    /**
     * This callback and the remaining location and sensor callbacks do nothing. Recovery location
     * acts only on site entry.
     */
    @Override
    public void onLocationStatusChanged(int newStatus) {
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onError(NAOERRORCODE errorcode, String message) {
    }

    @Override
    public void requiresCompassCalibration() {
    }

    @Override
    public void requiresWifiOn() {
    }

    @Override
    public void requiresBLEOn() {
    }

    @Override
    public void requiresLocationOn() {
    }
}
