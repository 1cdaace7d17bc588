/*
 * Builds the scheduled pool from its properties, using only the core size and naming threads with
 * the duiba-scheduled- prefix.
 */
package cn.com.belrezo.ext.autoconfigure.threadpool.wrapper;

import cn.com.belrezo.ext.autoconfigure.threadpool.properties.ScheduledThreadPoolProperties;
import cn.com.duiba.wolf.threadpool.NamedThreadFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The scheduled thread pool built from {@link ScheduledThreadPoolProperties}.
 */
public class ScheduledThreadPoolExecutorWrapper extends ScheduledThreadPoolExecutor {

    public ScheduledThreadPoolExecutorWrapper(ScheduledThreadPoolProperties properties) {
        // A ScheduledThreadPoolExecutor runs a fixed number of core threads over an unbounded
        // delay queue.
        super(properties.getCoreSize(), new NamedThreadFactory("duiba-scheduled-"));
    }
}
