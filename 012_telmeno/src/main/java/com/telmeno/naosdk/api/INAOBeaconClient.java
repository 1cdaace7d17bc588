/*
 * Declares beacon callbacks for proximity state changes, ranging with an integer and region data,
 * region entry and exit with an integer, and errors with a message only. A private proxy
 * implements each one by forwarding its arguments, plus a native handle, to a matching native
 * method. The handle is checked nonzero at construction and released at most once, by destroy or
 * finalization; calls after destroy are caught only by assertions.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * client interface for handling beacon calls
 */

public abstract class INAOBeaconClient {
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
    public abstract void onEnterRegion(int bytesengine);

    /**
     * Callback function on region exit
     */
    public abstract void onExitRegion(int bytesengine);

    /**
     * Callback function on client error
     */
    public abstract void onError( String errorMessage);

    private static final class CppProxy extends INAOBeaconClient
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Rejecting zero here means nativeRef, being final, stays nonzero for the proxy's
            // whole life.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // The atomic swap returns the old flag, so two threads calling destroy cannot both
            // free the native object.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            // Runs destroy on garbage collection, so a proxy that was never destroyed still frees
            // its native side.
            destroy();
            super.finalize();
        }

        @Override
        public void onProximityChange(TBEACONSTATE beaconstate, String regionData
        )
        {
            // The assert runs only with assertions enabled; without them, calls on a destroyed
            // proxy still go to native code.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onProximityChange(this.nativeRef, beaconstate, regionData);
        }
        private native void native_onProximityChange(long _nativeRef, TBEACONSTATE beaconstate, String regionData);

        @Override
        public void onBeaconRange(int bytesrssi, String regionData
        )
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onBeaconRange(this.nativeRef, bytesrssi, regionData);
        }
        private native void native_onBeaconRange(long _nativeRef, int bytesrssi, String regionData);

        @Override
        public void onEnterRegion(int bytesengine)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onEnterRegion(this.nativeRef, bytesengine);
        }
        private native void native_onEnterRegion(long _nativeRef, int bytesengine);

        @Override
        public void onExitRegion(int bytesengine)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onExitRegion(this.nativeRef, bytesengine);
        }
        private native void native_onExitRegion(long _nativeRef, int bytesengine);

        @Override
        public void onError(String errorMessage)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Unlike the other client interfaces here, this error callback carries no
            // NAOERRORCODE.
            native_onError(this.nativeRef, errorMessage);
        }
        private native void native_onError(long _nativeRef,String errorMessage);
    }
}
