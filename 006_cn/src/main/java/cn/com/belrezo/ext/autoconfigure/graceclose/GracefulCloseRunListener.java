/*
 * Spring Boot run listener that prints the custom banner once at startup and, after an embedded
 * web application has started, takes over JVM shutdown. finished logs the home page URL, then
 * reads the JDK's registered shutdown hooks by reflection, drops all but a few named ones, and
 * registers one hook that works in a fixed order: leave the monitor check, unregister from Eureka,
 * destroy Dubbo protocols, make Spring event delivery asynchronous, close the context, and finally
 * stop logback. The other callbacks do nothing.
 */
package cn.com.belrezo.ext.autoconfigure.graceclose;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import cn.com.duiba.wolf.threadpool.NamedThreadFactory;
import cn.com.belrezo.ext.autoconfigure.web.BootMonitorCheckFilter;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.ttl.threadpool.TtlExecutors;
import com.netflix.discovery.EurekaClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.boot.context.embedded.EmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.SimpleApplicationEventMulticaster;
import org.springframework.core.env.ConfigurableEnvironment;

public class GracefulCloseRunListener implements SpringApplicationRunListener {
    private static final Logger logger = LoggerFactory.getLogger(GracefulCloseRunListener.class);

    private SpringApplication application;

    /**
     * Static, so the banner prints at most once per loaded class even if starting is called again.
     */
    private static boolean startingCalled = false;

    // constructor is needed!
    public GracefulCloseRunListener(SpringApplication application, String[] args) {
        this.application = application;
    }

    public void started() {
    }

    @Override
    public void starting() {
        // Tomcat system property for recycling request and response facades; it is set on every
        // call, before the once-only guard.
        System.setProperty("org.apache.catalina.connector.RECYCLE_FACADES", "true");
        if (!startingCalled) {
            startingCalled = true;

            // dirty hack,don't care devtool restart
            application.setBannerMode(Banner.Mode.OFF);
            new BelreZoBanner().printBanner(System.out);
        }
    }

    @Override
    public void environmentPrepared(ConfigurableEnvironment environment) {
    }

    @Override
    public void contextPrepared(ConfigurableApplicationContext context) {
    }

    @Override
    public void contextLoaded(ConfigurableApplicationContext context) {
    }

    @Override
    public void finished(ConfigurableApplicationContext context, Throwable exception) {
        // Only embedded web contexts get the home page log and the replaced shutdown handling; a
        // null context or any other kind returns here.
        if (context == null || !(context instanceof EmbeddedWebApplicationContext)) {
            return;
        }
        printHomePageUrl(context);

        // 移除已注册的shutdown hook（少数例外保留），改由下面统一的hook按顺序关闭
        try {
            // ApplicationShutdownHooks keeps registered hooks in a private static IdentityHashMap
            // keyed by thread, and reading it by reflection lets them be unregistered. If the
            // runtime denies this access, the exception is logged below and the hooks stay as they
            // are.
            Class<?> clazz = Class.forName("java.lang.ApplicationShutdownHooks");
            Field field = clazz.getDeclaredField("hooks");
            field.setAccessible(true);
            IdentityHashMap<Thread, Thread> hooks = (IdentityHashMap<Thread, Thread>) field.get(null);
            List<Thread> keys2remove = new ArrayList<>();
            for (Map.Entry<Thread, Thread> entry : hooks.entrySet()) {
                // Matches on the class of the hook thread, so anonymous Thread subclasses show as
                // names like Outer$1; the JUL cleaner, the listed helper thread and hooks from
                // jacoco or quartz packages are kept.
                String hookClassName = entry.getKey().getClass().getName();
                if (!hookClassName.equals("java.util.logging.LogManager$Cleaner") &&
                        !hookClassName.equals("org.unidal.helper.Threads$Manager$1") &&
                        !hookClassName.startsWith("org.jacoco.agent.rt") &&
                        !hookClassName.startsWith("org.quartz")
                        ) {
                    logger.debug("remove shotdownhook:{}", hookClassName);
                    keys2remove.add(entry.getKey());
                }
            }
            // Removal waits until after the loop, because removing while iterating the entry set
            // would throw ConcurrentModificationException.
            for (Thread t : keys2remove) {
                hooks.remove(t);
            }

            // This single hook replaces the removed ones and runs every shutdown step in sequence
            // on one thread.
            Runtime.getRuntime().addShutdownHook(new Thread("ShutDownThread") {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    // Raises this class's logger to INFO if needed, so the shutdown progress lines
                    // are always written.
                    if (!logger.isInfoEnabled()) {
                        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                        loggerContext.getLogger(GracefulCloseRunListener.class).setLevel(Level.INFO);
                    }
                    logger.info("begin to shutdown server...");
                    logger.info("disable /monitor/check");
                    // Taking the instance out of service first lets health checks fail before
                    // anything is torn down.
                    BootMonitorCheckFilter.setInService(false);

                    try {
                        // The Class.forName probe throws ClassNotFoundException when Eureka is
                        // absent, and getBean throws NoSuchBeanDefinitionException when there is
                        // no client bean; both skip this step.
                        Class.forName("com.netflix.discovery.EurekaClient");
                        EurekaClient eurekaClient = context.getBean(EurekaClient.class);
                        if (eurekaClient != null) {
                            logger.info("unregister from eureka-server");
                            eurekaClient.shutdown();
                        }
                    } catch (NoSuchBeanDefinitionException | ClassNotFoundException e) {
                        // ignore
                    }

                    try {
                        // check dubbo exists
                        Class.forName("com.alibaba.dubbo.config.ProtocolConfig");

                        logger.info("clean up dubbo");
                        ProtocolConfig.destroyAll();
                    } catch (ClassNotFoundException | ExceptionInInitializerError e) {
                        // ignore
                    } catch (Throwable e) {
                        logger.error(e.getMessage(), e);
                    }

                    SimpleApplicationEventMulticaster multicaster =
                            context.getBean("applicationEventMulticaster", SimpleApplicationEventMulticaster.class);
                    if (multicaster != null) {
                        // Publishing on a pool lets listeners fired during close run off this
                        // thread, and TtlExecutors passes transmittable thread-local values into
                        // the tasks. With an unbounded queue the pool stays at its one core
                        // thread.
                        multicaster.setTaskExecutor(
                                TtlExecutors.getTtlExecutorService(new ThreadPoolExecutor(1, 5,
                                        10, TimeUnit.SECONDS,
                                        new LinkedBlockingQueue<Runnable>(),
                                        new NamedThreadFactory("spring-event-multicaster-"))));
                    }

                    logger.info("clean up spring");
                    // Errors from closing are logged so that the timing line and the logback stop
                    // still run.
                    try {
                        context.close();
                    } catch (Throwable e) {
                        logger.error(e.getMessage(), e);
                    }
                    long period = System.currentTimeMillis() - start;
                    logger.info("shutdown server finished successfully，cost：{} ms, bye bye...", period);
                    LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                    // Stopped last, after the final log line, because nothing is logged through
                    // logback after this.
                    loggerContext.stop();
                }
            });
        } catch (IllegalStateException e) {
            // ignore
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void printHomePageUrl(ConfigurableApplicationContext context) {
        // print home page
        Class<?> mainApplicationClass = application.getMainApplicationClass();
        Logger mainLogger = LoggerFactory.getLogger(mainApplicationClass);

        // The cast assumes logback backs SLF4J; raising the main class's logger to INFO makes sure
        // the home page line prints.
        ch.qos.logback.classic.Logger mainLogBackLogger = (ch.qos.logback.classic.Logger) mainLogger;
        mainLogBackLogger.setLevel(Level.INFO);

        // The container is gone when the start failed; the configured port is shown then.
        EmbeddedServletContainer container = ((EmbeddedWebApplicationContext) context).getEmbeddedServletContainer();
        // Example: a running container on 8080 gives "8080"; without a container the configured
        // server.port is used, which may be null.
        String port = container != null ? String.valueOf(container.getPort()) : context.getEnvironment().getProperty("server.port");
        String contextPath = context.getEnvironment().getProperty("server.context-path");
        if (StringUtils.isBlank(contextPath)) {
            contextPath = context.getEnvironment().getProperty("server.contextPath");
        }
        contextPath = StringUtils.trimToEmpty(contextPath);
        String profile = context.getEnvironment().getProperty("spring.profiles.active");

        mainLogger.info("current profile:{}, home page: http://localhost:{}{}", profile, port, contextPath);
    }
}
