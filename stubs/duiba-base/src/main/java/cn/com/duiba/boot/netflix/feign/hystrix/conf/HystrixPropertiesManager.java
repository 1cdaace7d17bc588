// Stand-in for the maker's base library (cn.com.duiba): turns @FeignHystrixProperty settings into Hystrix setters.
package cn.com.duiba.boot.netflix.feign.hystrix.conf;

import cn.com.duiba.boot.netflix.feign.hystrix.FeignHystrixProperty;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public final class HystrixPropertiesManager {

    private static final Map<String, BiConsumer<HystrixCommandProperties.Setter, String>> COMMAND = new HashMap<>();
    private static final Map<String, BiConsumer<HystrixThreadPoolProperties.Setter, String>> THREAD_POOL = new HashMap<>();

    static {
        COMMAND.put("execution.isolation.strategy", (s, v) -> s.withExecutionIsolationStrategy(
                HystrixCommandProperties.ExecutionIsolationStrategy.valueOf(v)));
        COMMAND.put("execution.isolation.thread.timeoutInMilliseconds", (s, v) -> s.withExecutionTimeoutInMilliseconds(Integer.parseInt(v)));
        COMMAND.put("execution.timeout.enabled", (s, v) -> s.withExecutionTimeoutEnabled(Boolean.parseBoolean(v)));
        COMMAND.put("execution.isolation.thread.interruptOnTimeout", (s, v) -> s.withExecutionIsolationThreadInterruptOnTimeout(Boolean.parseBoolean(v)));
        COMMAND.put("execution.isolation.semaphore.maxConcurrentRequests", (s, v) -> s.withExecutionIsolationSemaphoreMaxConcurrentRequests(Integer.parseInt(v)));
        COMMAND.put("fallback.isolation.semaphore.maxConcurrentRequests", (s, v) -> s.withFallbackIsolationSemaphoreMaxConcurrentRequests(Integer.parseInt(v)));
        COMMAND.put("fallback.enabled", (s, v) -> s.withFallbackEnabled(Boolean.parseBoolean(v)));
        COMMAND.put("circuitBreaker.enabled", (s, v) -> s.withCircuitBreakerEnabled(Boolean.parseBoolean(v)));
        COMMAND.put("circuitBreaker.requestVolumeThreshold", (s, v) -> s.withCircuitBreakerRequestVolumeThreshold(Integer.parseInt(v)));
        COMMAND.put("circuitBreaker.sleepWindowInMilliseconds", (s, v) -> s.withCircuitBreakerSleepWindowInMilliseconds(Integer.parseInt(v)));
        COMMAND.put("circuitBreaker.errorThresholdPercentage", (s, v) -> s.withCircuitBreakerErrorThresholdPercentage(Integer.parseInt(v)));
        COMMAND.put("circuitBreaker.forceOpen", (s, v) -> s.withCircuitBreakerForceOpen(Boolean.parseBoolean(v)));
        COMMAND.put("circuitBreaker.forceClosed", (s, v) -> s.withCircuitBreakerForceClosed(Boolean.parseBoolean(v)));
        COMMAND.put("metrics.rollingStats.timeInMilliseconds", (s, v) -> s.withMetricsRollingStatisticalWindowInMilliseconds(Integer.parseInt(v)));
        COMMAND.put("metrics.rollingStats.numBuckets", (s, v) -> s.withMetricsRollingStatisticalWindowBuckets(Integer.parseInt(v)));
        COMMAND.put("requestCache.enabled", (s, v) -> s.withRequestCacheEnabled(Boolean.parseBoolean(v)));
        COMMAND.put("requestLog.enabled", (s, v) -> s.withRequestLogEnabled(Boolean.parseBoolean(v)));

        THREAD_POOL.put("coreSize", (s, v) -> s.withCoreSize(Integer.parseInt(v)));
        THREAD_POOL.put("maximumSize", (s, v) -> s.withMaximumSize(Integer.parseInt(v)));
        THREAD_POOL.put("allowMaximumSizeToDivergeFromCoreSize", (s, v) -> s.withAllowMaximumSizeToDivergeFromCoreSize(Boolean.parseBoolean(v)));
        THREAD_POOL.put("keepAliveTimeMinutes", (s, v) -> s.withKeepAliveTimeMinutes(Integer.parseInt(v)));
        THREAD_POOL.put("maxQueueSize", (s, v) -> s.withMaxQueueSize(Integer.parseInt(v)));
        THREAD_POOL.put("queueSizeRejectionThreshold", (s, v) -> s.withQueueSizeRejectionThreshold(Integer.parseInt(v)));
        THREAD_POOL.put("metrics.rollingStats.timeInMilliseconds", (s, v) -> s.withMetricsRollingStatisticalWindowInMilliseconds(Integer.parseInt(v)));
        THREAD_POOL.put("metrics.rollingStats.numBuckets", (s, v) -> s.withMetricsRollingStatisticalWindowBuckets(Integer.parseInt(v)));
    }

    private HystrixPropertiesManager() {
    }

    /** Later entries win; a name that is neither a command nor a thread-pool setting is refused. */
    public static HystrixCommandProperties.Setter initializeCommandProperties(List<FeignHystrixProperty> properties) {
        HystrixCommandProperties.Setter setter = HystrixCommandProperties.Setter();
        for (FeignHystrixProperty p : properties) {
            BiConsumer<HystrixCommandProperties.Setter, String> apply = COMMAND.get(p.name());
            if (apply != null) {
                apply.accept(setter, p.value());
            } else if (!THREAD_POOL.containsKey(p.name())) {
                throw new IllegalArgumentException("unknown hystrix property: " + p.name());
            }
        }
        return setter;
    }

    public static HystrixThreadPoolProperties.Setter initializeThreadPoolProperties(List<FeignHystrixProperty> properties) {
        HystrixThreadPoolProperties.Setter setter = HystrixThreadPoolProperties.Setter();
        for (FeignHystrixProperty p : properties) {
            BiConsumer<HystrixThreadPoolProperties.Setter, String> apply = THREAD_POOL.get(p.name());
            if (apply != null) {
                apply.accept(setter, p.value());
            }
        }
        return setter;
    }
}
