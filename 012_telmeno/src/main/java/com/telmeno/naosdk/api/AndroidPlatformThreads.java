/*
 * Reports the calling thread as main only when its Looper is the main Looper captured at class
 * load.
 */
package com.telmeno.naosdk.api;

import android.os.Looper;
import android.support.annotation.NonNull;

public class AndroidPlatformThreads extends JavaPlatformThreads {
    private static Looper mainLooper = Looper.getMainLooper();
    @Override
    @NonNull
    public boolean isMainThread() {
        return Looper.myLooper() == mainLooper;
    }
}
