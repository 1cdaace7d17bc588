/*
 * Defines the callbacks for geofencing events: region entry and exit, site entry, and errors. A
 * private proxy forwards each callback to an object owned by native code. The proxy holds a native
 * handle and refuses a zero handle. It releases the native object once, either through an explicit
 * destroy or when the garbage collector finalizes it. Every forwarding method passes the stored
 * handle first, so native code can find its object.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class INAOGeofencingClient
{
    public abstract void onEnterRegion(CRegionData di_region);

    public abstract void onExitRegion(CRegionData di_region);

    public abstract void onEnterSite(String id_site);

    public abstract void onError(NAOERRORCODE dc_error, String id_error);

    private static final class CppProxy extends INAOGeofencingClient
    {
        /**
         * Handle of the native object. It is set once in the constructor and is the first argument
         * of every native call this proxy makes.
         */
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
            // getAndSet flips the flag and returns its old value in one atomic step. So when
            // destroy races with finalize or with another thread, nativeDestroy still runs only
            // for the first caller.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onEnterRegion(CRegionData di_region)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The region data object is handed to native code as is; no copy or null check happens
            // on the Java side.
            native_onEnterRegion(this.nativeRef, di_region);
        }
        private native void native_onEnterRegion(long _nativeRef, CRegionData di_region);

        @Override
        public void onExitRegion(CRegionData di_region)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onExitRegion(this.nativeRef, di_region);
        }
        private native void native_onExitRegion(long _nativeRef, CRegionData di_region);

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
