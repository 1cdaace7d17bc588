package cn.com.belrezo.ext.autoconfigure.core;

import org.springframework.context.SmartLifecycle;

/**
 * A lifecycle whose {@link #stop()} runs when the context closes, before the singletons are
 * destroyed; subclasses pick the order with {@link #getPhase()} (higher phases stop first).
 */
public abstract class EarlyClose implements SmartLifecycle {

    private volatile boolean running;

    @Override
    public void start() {
        running = true;
    }

    @Override
    public abstract void stop();

    @Override
    public void stop(Runnable callback) {
        try {
            stop();
        } finally {
            running = false;
            callback.run();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public int getPhase() {
        return 0;
    }
}
