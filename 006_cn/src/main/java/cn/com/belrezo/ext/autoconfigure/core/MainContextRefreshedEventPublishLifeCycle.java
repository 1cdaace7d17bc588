/*
 * Publishes a MainContextRefreshedEvent from the context that holds this bean when that context
 * starts its lifecycle beans. Spring injects the context first and then calls start during
 * refresh. The highest phase makes this the last auto-started lifecycle bean to start, so
 * listeners see all the others already running.
 */
package cn.com.belrezo.ext.autoconfigure.core;

import cn.com.duiba.boot.event.MainContextRefreshedEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.SmartLifecycle;

/**
 * Publishes {@link MainContextRefreshedEvent} once, when the context that declares it has started
 * its lifecycle beans (the last phase of its refresh).
 */
public class MainContextRefreshedEventPublishLifeCycle implements SmartLifecycle, ApplicationContextAware {

    private ApplicationContext applicationContext;
    private volatile boolean running;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void start() {
        // The flag stops a second start from publishing again; stop clears it, so a start after a
        // stop publishes once more.
        if (!running) {
            running = true;
            applicationContext.publishEvent(new MainContextRefreshedEvent(applicationContext));
        }
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public void stop(Runnable callback) {
        stop();
        callback.run();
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
        return Integer.MAX_VALUE;
    }
}
