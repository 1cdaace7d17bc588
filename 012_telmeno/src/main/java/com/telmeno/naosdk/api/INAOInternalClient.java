/*
 * Declares the callbacks that receive a translated BLE list as raw bytes and that report errors by
 * code and message. A private proxy forwards both callbacks to a native object through its stored
 * handle. The proxy frees the native object at most once, either from destroy or from
 * finalization.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class INAOInternalClient
{
    public abstract void onBleListTranslated(byte [] m_bytes);

    public abstract void onError(NAOERRORCODE dc_error, String id_error);

    private static final class CppProxy extends INAOInternalClient
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle names no native object, so construction fails with a RuntimeException
            // before any field is set.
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
        public void onBleListTranslated(byte [] m_bytes)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The byte array goes to native code unchanged, with no length or null check here.
            native_onBleListTranslated(this.nativeRef, m_bytes);
        }
        private native void native_onBleListTranslated(long _nativeRef, byte [] m_bytes);

        @Override
        public void onError(NAOERRORCODE dc_error, String id_error)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onError(this.nativeRef, dc_error, id_error);
        }
        private native void native_onError(long _nativeRef, NAOERRORCODE dc_error, String id_error);
    }
}
