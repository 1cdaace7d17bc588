/*
 * Declares a platform thread abstraction with two operations. One creates a thread from a string
 * and a ThreadFunc; the other tells whether the caller is on the main thread. A private proxy
 * forwards both to a native object. It keeps a native handle, checks a destroyed flag by assertion
 * before each call, and releases the native object at most once.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class IPlatformThreadFactory
{
    public abstract void createThread(final String pcid, final ThreadFunc pff);

    public abstract boolean isMainThread();

    private static final class CppProxy extends IPlatformThreadFactory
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
        public void createThread(final String pcid, final ThreadFunc pff)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Parameter names differ between this wrapper and the native declaration. This does no
            // harm, because JNI binds by method name and signature, not by parameter names.
            native_createThread(this.nativeRef, pcid, pff);
        }
        private native void native_createThread(long _nativeRef, String cid, ThreadFunc ff);

        @Override
        public boolean isMainThread()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isMainThread(this.nativeRef);
        }
        private native boolean native_isMainThread(long _nativeRef);
    }
}
