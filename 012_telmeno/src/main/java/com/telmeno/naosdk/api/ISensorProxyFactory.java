/*
 * Declares a factory that creates an ISensorProxy for a given sensor type and observer. A private
 * proxy performs the creation in native code through a stored handle. The proxy refuses a zero
 * handle and frees the native factory at most once, through destroy or finalization.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ISensorProxyFactory
{
    public abstract ISensorProxy create(TSENSORTYPE dc_sensor, ISensorObserver pp_sensorObserver);

    private static final class CppProxy extends ISensorProxyFactory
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
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public ISensorProxy create(TSENSORTYPE dc_sensor, ISensorObserver pp_sensorObserver)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Whatever native code returns, including null, is passed back to the caller
            // unchanged.
            return native_create(this.nativeRef, dc_sensor, pp_sensorObserver);
        }
        private native ISensorProxy native_create(long _nativeRef, TSENSORTYPE dc_sensor, ISensorObserver pp_sensorObserver);
    }
}
