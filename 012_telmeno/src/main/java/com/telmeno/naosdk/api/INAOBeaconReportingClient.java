/*
 * Declares a single error callback with a NAOERRORCODE and a message for beacon reporting. A
 * private proxy forwards it to native code through a nonzero handle that is freed at most once.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class INAOBeaconReportingClient {
    /**
     * Callback function on client error
     */
    public abstract void onError(
            NAOERRORCODE code,
            String errorMessage);

    private static final class CppProxy extends INAOBeaconReportingClient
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
            // The first destroy wins the atomic swap and frees the native object; later calls,
            // including the one from finalize, do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onError(NAOERRORCODE code, String errorMessage)
        {
            // This check runs only with assertions enabled, so in normal builds a destroyed proxy
            // still calls native_onError.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onError(this.nativeRef, code, errorMessage);
        }
        private native void native_onError(long _nativeRef, NAOERRORCODE code, String errorMessage);
    }
}
