/*
 * Declares an error callback taking a NAOERRORCODE and a message, with a private proxy that
 * forwards it to a native object through a handle. The handle must be nonzero and is released
 * once, on the first destroy or at finalization.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * client interface for handling NaoAPI calls
 */

public abstract class INAOAnalyticsClient {
    /**
     * Callback function for each error comming from NaoAPI
     */
    public abstract void onError(
             NAOERRORCODE code,
             String errorMessage);

    private static final class CppProxy extends INAOAnalyticsClient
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
            // Only the caller that flips the flag from false to true frees the native object.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            // Finalization reuses destroy, so an earlier explicit destroy makes this a no-op.
            destroy();
            super.finalize();
        }

        @Override
        public void onError(NAOERRORCODE code, String errorMessage)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onError(this.nativeRef, code, errorMessage);
        }
        private native void native_onError(long _nativeRef, NAOERRORCODE code, String errorMessage);
    }
}
