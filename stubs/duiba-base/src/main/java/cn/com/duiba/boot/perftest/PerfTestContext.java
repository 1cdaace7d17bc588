// Stand-in for the maker's base library (cn.com.duiba): whether the current thread serves perf-test (shadow) traffic; passed on to TTL-wrapped tasks.
package cn.com.duiba.boot.perftest;

import com.alibaba.ttl.TransmittableThreadLocal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PerfTestContext {

    private static final Logger logger = LoggerFactory.getLogger(PerfTestContext.class);
    private static final TransmittableThreadLocal<Boolean> PERF_TEST_MODE = new TransmittableThreadLocal<>();

    private PerfTestContext() {
    }

    public static boolean isCurrentInPerfTestMode() {
        return Boolean.TRUE.equals(PERF_TEST_MODE.get());
    }

    /** Set only by the filters and aspects that read the mark of a request or message. */
    public static void _setPerfTestMode(boolean perfTestMode) {
        if (perfTestMode) {
            PERF_TEST_MODE.set(Boolean.TRUE);
        } else {
            PERF_TEST_MODE.remove();
        }
    }

    public static void debugInfo(String where) {
        if (logger.isDebugEnabled()) {
            logger.debug("perf test mode at {} on thread {}", where, Thread.currentThread().getName());
        }
    }
}
