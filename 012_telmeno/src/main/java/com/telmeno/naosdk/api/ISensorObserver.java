/*
 * Declares a sink for sensor data that takes a sensor type and a byte array. A private proxy hands
 * each notification to a native observer through a stored handle. The proxy frees the native
 * object once, on destroy or on finalization.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ISensorObserver
{
    public abstract void notifyOfNewData(TSENSORTYPE dc_sensor, byte [] dt_data);

    private static final class CppProxy extends ISensorObserver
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
        public void notifyOfNewData(TSENSORTYPE dc_sensor, byte [] dt_data)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The array reference is passed as is; no copy, length check or null check happens on
            // the Java side.
            native_notifyOfNewData(this.nativeRef, dc_sensor, dt_data);
        }
        private native void native_notifyOfNewData(long _nativeRef, TSENSORTYPE dc_sensor, byte [] dt_data);
    }
}
