package cn.com.belrezo.ext.autoconfigure.threadpool.proxy;

/**
 * A task that remembers when it was submitted, so a waiting task can be told how long it waited.
 */
public class MonitorRunnable implements Runnable {

    private final Runnable delegate;
    private final long submitTimeMillis = System.currentTimeMillis();

    public MonitorRunnable(Runnable delegate) {
        this.delegate = delegate;
    }

    public long getSubmitTimeMillis() {
        return submitTimeMillis;
    }

    @Override
    public void run() {
        delegate.run();
    }
}
