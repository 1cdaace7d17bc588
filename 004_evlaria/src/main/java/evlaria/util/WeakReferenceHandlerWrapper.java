/*
 * A Handler that holds its owner only through a weak reference, so queued messages do not keep the
 * owner reachable. Subclasses override handleMessage, call getOuterInstance, and must handle null
 * once the owner has been collected.
 */
package evlaria.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public class WeakReferenceHandlerWrapper<T> extends Handler {

    /**
     * Use this class in this way:
     * <p>
     * Handler handler = new WeakReferenceHandlerWrapper<MyClass>(this) {
     *
     * @Override public void handleMessage(Message msg) {
     * MyClass activityReference = getOuterInstance();
     * if (activityReference != null) {
     * } else {
     * }
     * }
     * };
     */

    @NonNull
    public final WeakReference<T> outerInstanceReference;

    public WeakReferenceHandlerWrapper(@NonNull T outerInstance) {
        // The no-argument Handler constructor binds to the calling thread's Looper. Android throws
        // if that thread has none.
        super();
        outerInstanceReference = new WeakReference<>(outerInstance);
    }

    public WeakReferenceHandlerWrapper(@NonNull T outerInstance, Callback callback) {
        super(callback);
        outerInstanceReference = new WeakReference<>(outerInstance);
    }

    public WeakReferenceHandlerWrapper(@NonNull T outerInstance, Looper looper) {
        // Takes an explicit Looper, so this constructor can be used from a thread without one.
        super(looper);
        outerInstanceReference = new WeakReference<>(outerInstance);
    }

    public WeakReferenceHandlerWrapper(@NonNull T outerInstance, Looper looper, Callback callback) {
        super(looper, callback);
        outerInstanceReference = new WeakReference<>(outerInstance);
    }

    @Nullable
    public T getOuterInstance() {
        // Returns null once the owner has been garbage collected; callers must check before use.
        return outerInstanceReference.get();
    }
}
