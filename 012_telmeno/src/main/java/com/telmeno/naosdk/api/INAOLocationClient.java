/*
 * Declares the callbacks a location consumer receives: new location fixes, fix status changes,
 * site entry, and errors. A private proxy relays each of them to a native object identified by a
 * long handle. Each call runs the destroyed assertion, then hands the handle and the unchanged
 * arguments to the matching native method. destroy releases the native resources and finalize also
 * calls it; an atomic flag limits the release to a single nativeDestroy call.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class INAOLocationClient
{
    public abstract void onNewLocation(LocationFix dt_fix);

    public abstract void onStatusChanged(TNAOFIXSTATUS dt_status);

    public abstract void onEnterSite(String id_site);

    public abstract void onError(NAOERRORCODE dc_error, String id_error);

    private static final class CppProxy extends INAOLocationClient
    {
        private final long nativeRef;
        /**
         * Starts false and only ever turns true. Once it is true, destroy skips nativeDestroy, and
         * the callback assertions fail when assertions are enabled.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            // Finalization is a fallback for proxies that were never destroyed explicitly. If
            // destroy already ran, the flag makes this call do nothing before the superclass
            // finalizer runs.
            destroy();
            super.finalize();
        }

        @Override
        public void onNewLocation(LocationFix dt_fix)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onNewLocation(this.nativeRef, dt_fix);
        }
        private native void native_onNewLocation(long _nativeRef, LocationFix dt_fix);

        @Override
        public void onStatusChanged(TNAOFIXSTATUS dt_status)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onStatusChanged(this.nativeRef, dt_status);
        }
        private native void native_onStatusChanged(long _nativeRef, TNAOFIXSTATUS dt_status);

        @Override
        public void onEnterSite(String id_site)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onEnterSite(this.nativeRef, id_site);
        }
        private native void native_onEnterSite(long _nativeRef, String id_site);

        @Override
        public void onError(NAOERRORCODE dc_error, String id_error)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onError(this.nativeRef, dc_error, id_error);
        }
        private native void native_onError(long _nativeRef, NAOERRORCODE dc_error, String id_error);
    }
}
