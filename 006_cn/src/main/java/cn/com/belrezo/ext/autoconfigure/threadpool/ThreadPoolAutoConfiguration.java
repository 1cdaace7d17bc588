/*
 * Enables Spring's @Async support, imports a bean-factory post-processor and binds thread-pool
 * settings, from which an optional scheduled executor bean is built. That executor exists only
 * when the scheduled-enabled property is exactly true; it wraps the scheduled section of the bound
 * config, and the container calls its shutdown on close. A nested listener installs a process-wide
 * uncaught-exception handler that logs failures, on the first context refresh it sees and only
 * when no default handler is already set.
 */
package cn.com.belrezo.ext.autoconfigure.threadpool;

import cn.com.belrezo.ext.autoconfigure.threadpool.properties.DuibaThreadPoolConfig;
import cn.com.belrezo.ext.autoconfigure.threadpool.properties.ScheduledThreadPoolProperties;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ScheduledThreadPoolExecutorWrapper;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * ThreadPool创建
 *
 */
@Configuration
@EnableAsync
@Import({ThreadPoolBeanFactoryPostProcessor.class})
@EnableConfigurationProperties(DuibaThreadPoolConfig.class)
public class ThreadPoolAutoConfiguration {

    private static Logger logger = LoggerFactory.getLogger(ThreadPoolAutoConfiguration.class);

    // Bound settings; scheduledExecutorService reads their scheduled section, which is why the
    // configuration properties are enabled on this class.
    @Autowired
    private DuibaThreadPoolConfig duibaThreadPoolConfig;

    // matchIfMissing=false means an absent property creates no bean, and destroyMethod makes the
    // context call shutdown when it closes.
    @Bean(name =  ScheduledThreadPoolProperties.DEFAULT_BEAN_NAME, destroyMethod = "shutdown")
    @ConditionalOnProperty(name = "duiba.threadpool.scheduled.enabled", havingValue = "true", matchIfMissing = false)
    public ScheduledExecutorService scheduledExecutorService() {
        ScheduledThreadPoolProperties poolProperties = duibaThreadPoolConfig.getScheduled();
        return new ScheduledThreadPoolExecutorWrapper(poolProperties);
    }

    /**
     * 容器刷新后设置默认的未捕获异常处理器（只执行一次）
     */
    @Configuration
    public static class DuibaUncaughtExceptionHandlerConfiguarApplicationListener implements
            ApplicationListener<ContextRefreshedEvent>, Ordered {

        /**
         * Starts true and is flipped by the first event, so compareAndSet lets repeated or
         * concurrent refresh events install the handler at most once.
         */
        private AtomicBoolean flag = new AtomicBoolean(true);

        @Override
        public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
            if (!flag.compareAndSet(true, false)) {
                return;
            }
            // An existing default handler is kept.
            if (Thread.getDefaultUncaughtExceptionHandler() == null) {
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        if (e instanceof ThreadDeath) {
                            /*
                             * 不要忽略这个异常，照常记录日志
                             */
                        }
                        // ThreadDeath reaches this log like any other throwable, with the thread
                        // id and name in the message.
                        logger.error("Thread[" + t.getId() + "," + t.getName() + "] caught error:", e);
                    }
                });
            }
        }

        @Override
        public int getOrder() {
            // A negative order runs this listener ahead of listeners with the default or larger
            // order values.
            return -15;
        }
    }
}
