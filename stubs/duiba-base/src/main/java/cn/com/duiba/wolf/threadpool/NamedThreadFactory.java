// Stand-in for the maker's base library (cn.com.duiba): a thread factory naming threads prefix + number.
package cn.com.duiba.wolf.threadpool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger number = new AtomicInteger(1);

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, prefix + number.getAndIncrement());
        t.setDaemon(true);
        return t;
    }
}
