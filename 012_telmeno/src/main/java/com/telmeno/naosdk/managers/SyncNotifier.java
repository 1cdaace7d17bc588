/*
 * Posts a synchronization success callback to the given handler's thread. The clients use it when
 * the emulator key means no real sync runs, and a null listener is ignored.
 */
package com.telmeno.naosdk.managers;

import android.os.Handler;

import com.telmeno.naosdk.api.external.NAOSyncListener;

public class SyncNotifier {

    private Handler handler;

    public SyncNotifier(Handler handler){
        this.handler = handler;
    }

    public void notifySyncSuccess(final NAOSyncListener listener){
        if (listener != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSynchronizationSuccess();
                    }
                }
            };
            handler.post(r);
        }
    }
}
