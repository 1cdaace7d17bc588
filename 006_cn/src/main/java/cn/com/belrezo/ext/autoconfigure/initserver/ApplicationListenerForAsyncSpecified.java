/*
 * Runs deferred bean initialisation once the main context has refreshed. The map it receives pairs
 * each AsyncSpecifiedBeanPostProcessor with the beans remembered for it, keyed by bean name. On
 * the event, every pair becomes a task on a new fixed-size pool, and the map is then emptied.
 */
package cn.com.belrezo.ext.autoconfigure.initserver;

import cn.com.belrezo.ext.autoconfigure.core.AsyncSpecifiedBeanPostProcessor;
import cn.com.duiba.boot.event.MainContextRefreshedEvent;
import cn.com.duiba.wolf.threadpool.NamedThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Once the main context is refreshed, hands each remembered bean to its
 * {@link AsyncSpecifiedBeanPostProcessor} on a pool of its own; a failure is logged.
 */
public class ApplicationListenerForAsyncSpecified implements ApplicationListener<MainContextRefreshedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationListenerForAsyncSpecified.class);

    private final Map<AsyncSpecifiedBeanPostProcessor, Map<String, Object>> asyncProcessor2BeansMap;

    public ApplicationListenerForAsyncSpecified(Map<AsyncSpecifiedBeanPostProcessor, Map<String, Object>> asyncProcessor2BeansMap) {
        this.asyncProcessor2BeansMap = asyncProcessor2BeansMap;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onApplicationEvent(MainContextRefreshedEvent event) {
        // Nothing was remembered, so the method returns before any pool is created.
        if (asyncProcessor2BeansMap.isEmpty()) {
            return;
        }
        // Four threads share all the tasks, so at most four beans are processed at once and the
        // rest wait in the pool's queue.
        ExecutorService executor = Executors.newFixedThreadPool(4, new NamedThreadFactory("async-specified-init-"));
        for (Map.Entry<AsyncSpecifiedBeanPostProcessor, Map<String, Object>> entry : asyncProcessor2BeansMap.entrySet()) {
            for (Map.Entry<String, Object> bean : entry.getValue().entrySet()) {
                executor.execute(() -> {
                    try {
                        entry.getKey().postProcessAfterInitialization(bean.getValue(), bean.getKey());
                    } catch (Exception e) {
                        logger.error("async init of bean " + bean.getKey() + " failed", e);
                    }
                });
            }
        }
        // Cleared once every task is queued, so a later event finds the map empty and returns at
        // once.
        asyncProcessor2BeansMap.clear();
        // shutdown lets the queued tasks finish and then ends the threads, without blocking this
        // listener.
        executor.shutdown();
    }
}
