/*
 * Holds the sizing of one pool. The defaults apply when nothing is bound: disabled, core and
 * maximum both equal to the processor count, 1000 queued tasks and 60 seconds of idle time.
 */
package cn.com.belrezo.ext.autoconfigure.threadpool.properties;

/**
 * Settings of one thread pool.
 */
public class ThreadPoolProperties {

    private boolean enabled = false;
    /**
     * Core and maximum are equal by default, so the pool grows past its core size only when
     * maxSize is raised.
     */
    private int coreSize = Runtime.getRuntime().availableProcessors();
    private int maxSize = Runtime.getRuntime().availableProcessors();
    /** Tasks waiting for a thread; when full, the submitting thread runs the task itself. */
    private int queueSize = 1000;
    /**
     * Threads above the core size end after this many seconds idle.
     */
    private int keepAliveSeconds = 60;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getCoreSize() {
        return coreSize;
    }

    public void setCoreSize(int coreSize) {
        this.coreSize = coreSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public int getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    public void setKeepAliveSeconds(int keepAliveSeconds) {
        this.keepAliveSeconds = keepAliveSeconds;
    }
}
