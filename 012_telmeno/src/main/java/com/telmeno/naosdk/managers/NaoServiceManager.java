/*
 * Abstract Android Service base for the native NAO service. Binding is not supported, because
 * onBind returns null. Each start command stores the package name under "[logger]app_name", which
 * AndroidGeofencingManager reads.
 */
package com.telmeno.naosdk.managers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.telmeno.helpers.LogUtils;
import com.telmeno.helpers.SettingsStore;

public abstract class NaoServiceManager extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.logDebug("onCreate service ............. ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logDebug("onStartCommand service ............. ");
        LogUtils.logDebug("Start native Bridge ............. ");

        // Set the Application Name
        String appName = getApplicationContext().getPackageName();
        SettingsStore.getInstance().putString("[logger]app_name", appName);
        // START_NOT_STICKY means the system does not recreate the service after killing it until
        // it is started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
