/*
 * Repeats a tick callback on a Handler. start posts this Runnable after an initial delay, and each
 * run calls the callback and posts itself again after intervalSec seconds until stop removes it.
 * For intervalSec 300, each repost waits 300 * 1000 = 300,000 ms.
 */
package evlaria.device;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

public class LooperThread implements Runnable{
    public static final int ONE_SEC_IN_MS = 1000;

    public final LooperThreadTickCallback tickCallback;
    public Handler handler;
    public int tickCount = 0;
    public int intervalSec = 0;
    public long lastTickMs = 0;

    public LooperThread(@NonNull LooperThreadTickCallback callback) {
        tickCallback = callback;
    }

    public void start(Handler handler, int intervalSec, int delayMile) {
        this.handler = handler;
        tickCount = 0;
        this.intervalSec = intervalSec;
        handler.postDelayed(this, delayMile);
    }

    @WorkerThread
    @Override
    public void run() {
        tickCount++;
        long now = System.currentTimeMillis();
        // lastTickMs is 0 on the very first tick, and start does not reset it.
        tickCallback.onTick(now, lastTickMs, tickCount);
        lastTickMs = now;
        handler.postDelayed(this, intervalSec * ONE_SEC_IN_MS);
    }

    public void stop() {
        if(handler!=null) {
            handler.removeCallbacks(this);
        }
    }

    public interface LooperThreadTickCallback {
        void onTick(long currentTickInMs, long lastTickInMs, int ticksCount);
    }
}
