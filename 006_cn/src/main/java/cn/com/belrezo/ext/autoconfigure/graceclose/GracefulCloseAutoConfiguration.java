/*
 * Adds a pause to shutdown: the stop method of GracefulCloseLifeCycle sleeps so nginx/ribbon
 * checks can notice the instance going away before it stops. A devtools listener sets a static
 * flag when a restart is required, which makes stop return without sleeping, and each
 * ContextRefreshedEvent clears the flag again. The bean's sleep length is six seconds, or zero
 * when the unit-test marker property is "true".
 */
package cn.com.belrezo.ext.autoconfigure.graceclose;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import cn.com.belrezo.ext.autoconfigure.core.EarlyClose;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.devtools.classpath.ClassPathChangedEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Configuration
public class GracefulCloseAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(GracefulCloseAutoConfiguration.class);

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * 注入devtools拦截restart的生命周期，但是devtools的执行时机在此之前，因此为静态标志
     */
    @Configuration
    @ConditionalOnClass(ClassPathChangedEvent.class)
    static class GracefulCloseDevToolsConfiguration {

        @EventListener
        @Order(Ordered.HIGHEST_PRECEDENCE)
        public void onClassPathChanged(ClassPathChangedEvent event) {
            if (event.isRestartRequired()) {
                GracefulCloseLifeCycle.isDevToolRestarting = true;
            }
        }

    }

    @EventListener
    public void onClassPathChanged(ContextRefreshedEvent event) {
        // A refreshed context means any restart has completed, so the next stop sleeps again.
        GracefulCloseLifeCycle.isDevToolRestarting = false;
    }

    @Bean
    public GracefulCloseLifeCycle gracefulCloseLifeCycle() {
        int sleepSeconds = 6;

        // 单元测试中，不需要等
        String isInUnitTest = applicationContext.getEnvironment().getProperty("org.springframework.boot.test.context.SpringBootTestContextBootstrapper");
        // The property is read as a string, and only the exact value "true" removes the wait.
        if ("true".equals(isInUnitTest)) {
            sleepSeconds = 0;
        }
        return new GracefulCloseLifeCycle(sleepSeconds);
    }

    public static class GracefulCloseLifeCycle extends EarlyClose {

        // 等待Nginx、Ribbon的健康检查时间
        private final int sleepSeconds;

        /**
         * Static and volatile because event listeners write it and stop reads it, possibly on the
         * shutdown thread.
         */
        protected static volatile boolean isDevToolRestarting = false;

        public GracefulCloseLifeCycle(int sleepSeconds) {
            this.sleepSeconds = sleepSeconds;
        }

        @Override
        public void stop() {
            // 确保info日志能输出
            if (!logger.isInfoEnabled()) {
                // Raises this class's logback logger to INFO when info is off, so the messages
                // below print; the cast assumes logback is the SLF4J binding.
                LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                loggerContext.getLogger(GracefulCloseAutoConfiguration.class).setLevel(Level.INFO);
            }

            if (isDevToolRestarting) {
                logger.info("detect devtools is restarting, close immediately");
            } else {
                logger.info("sleep {} seconds to wait nginx/ribbon check", sleepSeconds);
                try {
                    TimeUnit.SECONDS.sleep(sleepSeconds);
                } catch (InterruptedException e) {
                }
            }
        }

        @Override
        public int getPhase() {
            return -1;
        }
    }

}
