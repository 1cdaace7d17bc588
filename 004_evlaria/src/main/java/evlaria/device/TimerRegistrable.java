/*
 * Contract for adding and removing tick callbacks on a tick source.
 */
package evlaria.device;

public interface TimerRegistrable {
    void register(LooperThread.LooperThreadTickCallback callback);
    void unregister(LooperThread.LooperThreadTickCallback callback);
}
