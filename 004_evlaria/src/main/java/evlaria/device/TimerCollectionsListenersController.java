/*
 * Fans out timer ticks: it is itself a tick callback, and it relays each `onTick` with unchanged
 * arguments to every callback registered through `TimerRegistrable`.
 */
package evlaria.device;

import java.util.concurrent.CopyOnWriteArraySet;

public class TimerCollectionsListenersController implements LooperThread.LooperThreadTickCallback, TimerRegistrable{


    /**
     * A copy-on-write set ignores duplicate registrations and lets callbacks register or
     * unregister during a tick without a `ConcurrentModificationException`; each loop walks a
     * snapshot of the set.
     */
    public CopyOnWriteArraySet<LooperThread.LooperThreadTickCallback> callbacks = new CopyOnWriteArraySet<>();

    public TimerCollectionsListenersController() { }

    @Override
    public void register(LooperThread.LooperThreadTickCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregister(LooperThread.LooperThreadTickCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void onTick(long currentTickInMs, long lastTickInMs, int totalCountOfTicks) {
        for (LooperThread.LooperThreadTickCallback callback : callbacks) {
            callback.onTick(currentTickInMs, lastTickInMs, totalCountOfTicks);
        }
    }
}
