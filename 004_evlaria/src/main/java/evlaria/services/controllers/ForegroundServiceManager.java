/*
 * Starts and stops ShiftService through the given context. Its constructor hands the notification
 * wrapper to ShiftService's static slot. Each start intent carries the result receiver that the
 * service answers once it has started.
 */
package evlaria.services.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import evlaria.logging.BringgLog;
import evlaria.providers.ForegroundServiceStateProvider;
import evlaria.providers.NotificationProviderWrapper;
import evlaria.services.ShiftService;

/**
 * Starts and stops the shift foreground service.
 */
public class ForegroundServiceManager {
    private static final String TAG = "ForegroundServiceManager";

    @NonNull
    private final Context context;
    @NonNull
    private final ForegroundServiceStateProvider stateProvider;
    @NonNull
    private final ResultReceiver serviceStartedReceiver;

    public ForegroundServiceManager(@NonNull Context context, @NonNull NotificationProviderWrapper notificationProvider,
                                    @NonNull ForegroundServiceStateProvider stateProvider,
                                    @NonNull ResultReceiver serviceStartedReceiver) {
        this.context = context;
        this.stateProvider = stateProvider;
        this.serviceStartedReceiver = serviceStartedReceiver;
        // Must happen before any start: ShiftService reads this static provider in onStartCommand
        // and does not enter the foreground without it.
        ShiftService.setNotificationProvider(notificationProvider);
    }

    public void startShiftService() {
        // The running state is only logged here; this method starts the service even when it
        // already runs.
        BringgLog.info(TAG, "starting shift service, running=" + stateProvider.isForegroundServiceRunning());
        Intent intent = new Intent(context, ShiftService.class)
                .putExtra(ShiftService.EXTRA_RESULT_RECEIVER, serviceStartedReceiver);
        // On Android 8.0 and later this calls startForegroundService, which requires the service
        // to call startForeground soon after starting; ShiftService does so in onStartCommand.
        ContextCompat.startForegroundService(context, intent);
    }

    /** Starts the shift service unless it already runs (the host asks after it was stopped by the system). */
    public void startSyncServiceIfNeeded() {
        if (!stateProvider.isForegroundServiceRunning()) {
            startShiftService();
        }
    }

    public void stopShiftService() {
        context.stopService(new Intent(context, ShiftService.class));
    }
}
