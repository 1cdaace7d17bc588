/*
 * Declares starting geofencing with a list of geofences and stopping it, and binds both to native
 * code through a private proxy that holds a native handle. The proxy forwards each call with that
 * handle and frees it at most once, through destroy or finalization.
 */
package com.telmeno.naosdk.api;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class IAndroidGeofencing {
    public abstract void start(ArrayList<GeofencePDB> geofences);
    public abstract void stop();

    private static final class CppProxy extends IAndroidGeofencing
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet lets only the first of repeated or concurrent destroy calls reach
            // nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void start(ArrayList<GeofencePDB> geofences)
        {
            // Checked only when assertions are enabled; otherwise the call reaches native code
            // even after destroy.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_start(this.nativeRef, geofences);
        }
        private native void native_start(long _nativeRef, ArrayList<GeofencePDB> geofences);

        @Override
        public void stop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_stop(this.nativeRef);
        }
        private native void native_stop(long _nativeRef);
    }
}
