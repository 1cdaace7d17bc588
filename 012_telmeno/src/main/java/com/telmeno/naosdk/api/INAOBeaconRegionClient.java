/*
 * Declares the same beacon callbacks as the integer-based beacon client, except that region entry
 * and exit carry CRegionData objects and errors carry a NAOERRORCODE with the message. A private
 * proxy forwards every call, with its native handle, to a matching native method. The handle must
 * be nonzero, and destroy or finalization frees it at most once.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * client interface for handling beacon calls
 */

public abstract class INAOBeaconRegionClient {
    /**
     * Proximity change callback function from beacon regions
     */
    public abstract void onProximityChange(TBEACONSTATE beaconstate,
                                           String regionData
    );

    /**
     * Region approach callback function from beacon regions
     */
    public abstract void onBeaconRange(int bytesrssi,
                                       String regionData
    );

    /**
     * Region entry callback function from beacon regions
     */
    public abstract void onEnterRegion(CRegionData bytesengine);

    /**
     * Callback function on region exit
     */
    public abstract void onExitRegion(CRegionData bytesengine);

    /**
     * Callback function on client error
     */
    public abstract void onError(NAOERRORCODE code,  String errorMessage);

    private static final class CppProxy extends INAOBeaconRegionClient
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Constructing with a zero handle throws RuntimeException, so no proxy ever forwards a
            // zero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet makes destroy idempotent: the second and later calls see true and skip
            // nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            // Finalization goes through destroy, so it frees the native object only if nothing did
            // earlier.
            destroy();
            super.finalize();
        }

        @Override
        public void onProximityChange(TBEACONSTATE beaconstate, String regionData
        )
        {
            // Active only with assertions enabled; otherwise a call after destroy still passes the
            // handle to native code.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onProximityChange(this.nativeRef, beaconstate, regionData);
        }
        private native void native_onProximityChange(long _nativeRef,TBEACONSTATE beaconstate,String regionData);

        @Override
        public void onBeaconRange(int bytesrssi, String regionData
        )
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onBeaconRange(this.nativeRef, bytesrssi, regionData);
        }
        private native void native_onBeaconRange(long _nativeRef, int bytesrssi, String regionData);

        @Override
        public void onEnterRegion( CRegionData bytesengine)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The CRegionData object itself goes to native code, not an integer as in the other
            // beacon client.
            native_onEnterRegion(this.nativeRef, bytesengine);
        }
        private native void native_onEnterRegion(long _nativeRef,CRegionData bytesengine);

        @Override
        public void onExitRegion( CRegionData bytesengine)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onExitRegion(this.nativeRef, bytesengine);
        }
        private native void native_onExitRegion(long _nativeRef,CRegionData bytesengine);

        @Override
        public void onError(NAOERRORCODE code, String errorMessage)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The error code is passed as the enum object, alongside the message.
            native_onError(this.nativeRef, code, errorMessage);
        }
        private native void native_onError(long _nativeRef, NAOERRORCODE code, String errorMessage);
    }
}
