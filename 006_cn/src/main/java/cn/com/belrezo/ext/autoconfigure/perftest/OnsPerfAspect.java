/*
 * Two around advices carry perf-test mode across ONS. The first marks outgoing messages when the
 * sending thread is in perf-test mode. The second switches the consuming thread into that mode for
 * marked messages and back out afterwards.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.duiba.boot.perftest.PerfTestContext;
import com.aliyun.openservices.ons.api.Message;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Carries the perf-test mark through ONS: messages sent in perf-test mode get the user property
 * {@code perfTest=true}, and a listener consuming such a message runs in perf-test mode.
 */
@Aspect
public class OnsPerfAspect {

    private static final String PERF_TEST_PROPERTY = "perfTest";

    /**
     * Matches every send method of any Producer implementation whose first argument is a Message,
     * which covers send, sendOneway and sendAsync.
     */
    @Around("execution(* com.aliyun.openservices.ons.api.Producer+.send*(..)) && args(message,..)")
    public Object onsProducerJoinPoint(final ProceedingJoinPoint joinPoint, Message message) throws Throwable {
        if (message != null && PerfTestContext.isCurrentInPerfTestMode()) {
            PerfTestContext.debugInfo("onsProducer");
            message.putUserProperties(PERF_TEST_PROPERTY, "true");
        }
        return joinPoint.proceed();
    }

    @Around("execution(* com.aliyun.openservices.ons.api.MessageListener+.consume(..)) && args(message,..)")
    public Object onsConsumerJoinPoint(final ProceedingJoinPoint joinPoint, Message message) throws Throwable {
        // Only the exact string "true" counts; a missing property or any other value runs the
        // listener unchanged.
        if (message == null || !"true".equals(message.getUserProperties(PERF_TEST_PROPERTY))) {
            return joinPoint.proceed();
        }
        PerfTestContext._setPerfTestMode(true);
        PerfTestContext.debugInfo("onsConsumer");
        try {
            return joinPoint.proceed();
        } finally {
            // Reset even when the listener throws, so the consumer thread does not keep perf-test
            // mode for the next message.
            PerfTestContext._setPerfTestMode(false);
        }
    }
}
