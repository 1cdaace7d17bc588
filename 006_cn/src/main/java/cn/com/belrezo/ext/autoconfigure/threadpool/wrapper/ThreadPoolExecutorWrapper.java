/*
 * Turns ThreadPoolProperties into a bounded ThreadPoolExecutor in which the submitting thread runs
 * a task itself once the queue and all threads are full.
 */
package cn.com.belrezo.ext.autoconfigure.threadpool.wrapper;

import cn.com.belrezo.ext.autoconfigure.threadpool.properties.ThreadPoolProperties;
import cn.com.duiba.wolf.threadpool.NamedThreadFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The business thread pool built from {@link ThreadPoolProperties}.
 */
public class ThreadPoolExecutorWrapper extends ThreadPoolExecutor {

    public static final String DEFAULT_BEAN_NAME = "executorService";

    public ThreadPoolExecutorWrapper(ThreadPoolProperties properties) {
        // Both clamps avoid exceptions from the constructors. For example, core 8, max 4 and queue
        // 0 give a maximum of 8 and a queue capacity of 1.
        super(properties.getCoreSize(), Math.max(properties.getCoreSize(), properties.getMaxSize()),
                properties.getKeepAliveSeconds(), TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(Math.max(1, properties.getQueueSize())),
                new NamedThreadFactory("duiba-biz-"), new CallerRunsPolicy());
    }
}
