/*
 * Passes the engine's synchronization result for one key to the app's listener on the main thread,
 * logging each outcome with the key first. Success goes through SyncNotifier, and failure is
 * posted directly with its cause.
 */
package com.telmeno.callbacks;

import android.content.Context;
import android.os.Handler;

import com.telmeno.helpers.Logger;
import com.telmeno.naosdk.api.INAOSyncListener;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.managers.SyncNotifier;

/**
 * Hands the engine's synchronization outcome for one key to the app's listener, on the main
 * looper.
 */
public class SyncCallback extends INAOSyncListener {

    private final String apiKey;
    private final NAOSyncListener listener;
    private final Handler handler;

    public SyncCallback(Context context, String apiKey, NAOSyncListener listener) {
        this.apiKey = apiKey;
        this.listener = listener;
        // Taking the application context's looper ties both outcomes to the main thread, whichever
        // thread the engine calls in on.
        this.handler = new Handler(context.getApplicationContext().getMainLooper());
    }

    @Override
    public void onSyncSuccess() {
        Logger.info(getClass().getName(), "onSynchronizationSuccess for " + apiKey);
        // SyncNotifier receives the same main-looper handler, so success is delivered there too.
        new SyncNotifier(handler).notifySyncSuccess(listener);
    }

    @Override
    public void onSyncFailure(final String cause) {
        Logger.info(getClass().getName(), "onSynchronizationFailure for " + apiKey + ": " + cause);
        // With a null listener the failure is only logged.
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSynchronizationFailure(cause);
                }
            });
        }
    }
}
