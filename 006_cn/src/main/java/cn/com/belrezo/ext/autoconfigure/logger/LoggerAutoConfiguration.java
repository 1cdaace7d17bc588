/*
 * Spring configuration, active only when Logback classic is on the classpath, that reworks logging
 * once the application context first refreshes. Separate refresh listeners do four things: raise
 * two framework loggers to WARN, put each file appender behind an AsyncAppender, proxy pattern
 * encoders to capture their output streams for a 5-second flush timer, and attach Kafka appenders
 * per configured logger name. A nested configuration starts a thread that checks DBCP2 pools every
 * 10 seconds. Most listeners keep a one-shot flag so repeated refresh events do nothing. onEvent
 * allows cleanup in NonRefreshLogbackLoggingSystem only after the context closes.
 */
package cn.com.belrezo.ext.autoconfigure.logger;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.pattern.PatternLayoutEncoderBase;

import cn.com.duiba.boot.event.MainContextRefreshedEvent;
import cn.com.belrezo.ext.autoconfigure.logger.logback.appender.KafkaAppender;
import cn.com.belrezo.ext.autoconfigure.logger.logback.appender.KafkaAppenderProperties;
import cn.com.belrezo.ext.autoconfigure.perftest.PerfTestRoutingDataSource;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.util.ReflectionUtils;

/**
 * The casts of SLF4J's ILoggerFactory to LoggerContext below assume Logback is also the bound
 * SLF4J backend, not merely present on the classpath.
 */
@Configuration
@ConditionalOnClass(LoggerContext.class)
public class LoggerAutoConfiguration {

    /**
     * Class-wide error logger for the timer task and the listeners; loops that name a local
     * variable logger hide it.
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggerAutoConfiguration.class);

    /**
     * Applies only when DBCP2 is present. It pairs a monitor bean with a listener that starts the
     * monitor.
     */
    @Configuration
    @ConditionalOnClass({BasicDataSource.class, LoggerContext.class})
    public static class dataSourceMonitorConfigurer {
        // A named bean, so the listener can fetch it by name and Spring calls destroy() on it at
        // shutdown, which stops the thread.
        @Bean(name = "_dataSourceMonitor")
        public DataSourceMonitor _dataSourceMonitor() {
            return new DataSourceMonitor();
        }


        @Bean
        public ApplicationListener dataSourceMonitor() {
            // Takes the monitor and the data sources from the context carried by
            // MainContextRefreshedEvent rather than from a captured reference.
            return new ApplicationListener<MainContextRefreshedEvent>() {
                @Override
                public void onApplicationEvent(MainContextRefreshedEvent mainContextRefreshedEvent) {
                    final ApplicationContext context = mainContextRefreshedEvent.getApplicationContext();
                    DataSourceMonitor dataSourceMonitor = context.getBean("_dataSourceMonitor", DataSourceMonitor.class);
                    // The event may arrive more than once; the initted check inside makes only the
                    // first call do any work.
                    dataSourceMonitor.startMonitorThread(context);
                }
            };
        }

        private static class DataSourceMonitor implements DisposableBean {
            /**
             * Set before the bean lookups, so a context with no pools is not searched again on
             * later events.
             */
            private boolean initted = false;
            private Map<String, BasicDataSource> dataSourceMap;
            private Map<String, PerfTestRoutingDataSource> routingdataSourceMap;
            private Thread dataSourceMonitorThread;

            /**
             * Synchronized with destroy() so a shutdown that overlaps startup sees the thread
             * field either unset or fully assigned. getBeansOfType also returns beans of
             * subclasses.
             */
            public synchronized void startMonitorThread(final ApplicationContext context) {
                if (!initted) {
                    initted = true;
                    //数据源监控
                    dataSourceMap = context.getBeansOfType(BasicDataSource.class);
                    routingdataSourceMap = context.getBeansOfType(PerfTestRoutingDataSource.class);
                    // With no pools of either kind, no thread is created and destroy() has nothing
                    // to interrupt.
                    if (dataSourceMap.isEmpty() && routingdataSourceMap.isEmpty()) {
                        return;
                    }
                    // Each cycle scans every pool and then sleeps 10 s. An interrupt during the
                    // sleep throws and clears the interrupt flag, so the catch must break. An
                    // interrupt during a scan leaves the flag set, and the next sleep then throws
                    // at once.
                    dataSourceMonitorThread = new Thread() {
                        @Override
                        public void run() {
                            for (; ; ) {
                                for (Map.Entry<String, BasicDataSource> entry : dataSourceMap.entrySet()) {
                                    scanDataSource(entry.getKey(), entry.getValue());
                                }
                                for (Map.Entry<String, PerfTestRoutingDataSource> entry : routingdataSourceMap.entrySet()) {
                                    // A routing data source holds two underlying pools, reported
                                    // under the bean name plus _original or _shade; scanDataSource
                                    // skips a side that is null.
                                    scanDataSource(entry.getKey() + "_original", entry.getValue().getOriginalDataSource());
                                    scanDataSource(entry.getKey() + "_shade", entry.getValue().getShadeDataSource());
                                }
                                try {
                                    Thread.sleep(10000);
                                } catch (InterruptedException e) {
                                    break;
                                }
                                if (Thread.currentThread().isInterrupted()) {
                                    break;
                                }
                            }
                        }
                    };
                    dataSourceMonitorThread.start();
                }
            }

            /**
             * Logs when all three hold: at least 3 busy, total within 3 of max, and at most 3 idle
             * (busy >= total - 3). Example max 20, busy 15, idle 2: total 17 >= 17 and 15 >= 14,
             * so it logs. With idle 4, total 19 but 15 < 16, so it stays quiet. A negative max
             * makes the second test always pass.
             */
            private void scanDataSource(String key, BasicDataSource ds) {
                // Pools that are missing or already closed are skipped without reading their
                // counters.
                if (ds == null || ds.isClosed()) {
                    return;
                }
                int numIdleConnections = ds.getNumIdle();
                int numBusyConnections = ds.getNumActive();
                int numConnections = numBusyConnections + numIdleConnections;
                int max = ds.getMaxTotal();
                if (numBusyConnections >= 3 && numConnections >= (max - 3) && numBusyConnections >= (numConnections - 3)) {
                    logger.error("datasource [" + key + "]'s connectionPool is too full,max:" + max +
                            ",busy:" + numBusyConnections + ",idle:" + numIdleConnections);
                }
            }

            @Override
            public synchronized void destroy() throws Exception {
                if (null != dataSourceMonitorThread) {
                    dataSourceMonitorThread.interrupt();
                }
            }

        }

    }

    /**
     * Proxies the encoders of file appenders to track their output streams and flushes them periodically.
     */
    @Bean
    public ApplicationListener ReplaceEncoderConfiguar() {
        // A refresh listener that keeps a map of file-appender output streams, which a daemon
        // timer flushes every 5 seconds.
        return new ApplicationListener<ContextRefreshedEvent>() {
            // A daemon thread, so the flusher does not keep the JVM alive.
            private Timer timer = new Timer("logback-flusher", true);
            // Maps appender name to the stream its encoder writes to. The timer thread reads it
            // while the event thread and the proxy advice write it, hence the concurrent map.
            private ConcurrentHashMap<String, OutputStream> outputStreamMapping = new ConcurrentHashMap<>();

            // Both values are in milliseconds: the first flush runs 5 s after scheduling, then
            // every 5 s.
            private static final int intevalPeriod = 5000;
            private static final int timeDelay = 5000;
            // A TimerTask can be scheduled only once, so this flag also keeps a later refresh from
            // scheduling timerTask again.
            private boolean flag = true;
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Iterating a ConcurrentHashMap's values does not throw if the advice replaces
                    // an entry meanwhile. A failed flush is logged and the other streams are still
                    // flushed.
                    for (OutputStream os : outputStreamMapping.values()) {
                        if (os != null) {
                            try {
                                os.flush();
                            } catch (IOException e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    }
                }
            };

            @Override
            public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
                if (flag) {
                    LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

                    // Only loggers that exist at this moment are scanned; loggers created later
                    // keep their original encoders.
                    List<ch.qos.logback.classic.Logger> loggers = loggerContext.getLoggerList();
                    for (ch.qos.logback.classic.Logger logger : loggers) {
                        Iterator<Appender<ILoggingEvent>> iter = logger.iteratorForAppenders();
                        while (iter.hasNext()) {
                            Appender<ILoggingEvent> appender = iter.next();
                            // Looks through an AsyncAppender to its first attached appender, so a
                            // file appender already wrapped for async output is still proxied.
                            if (appender instanceof AsyncAppender) {
                                AsyncAppender asyncAppender = (AsyncAppender) appender;
                                Iterator<Appender<ILoggingEvent>> iteratorForAppenders = asyncAppender.iteratorForAppenders();
                                if (iteratorForAppenders.hasNext()) {
                                    appender = iteratorForAppenders.next();
                                }
                            }

                            if (appender instanceof FileAppender) {
                                FileAppender fileAppender = (FileAppender) appender;
                                Encoder encoder = fileAppender.getEncoder();
                                // Reads the encoder's outputStream field by reflection; findField
                                // also searches superclasses.
                                if (encoder != null && encoder instanceof PatternLayoutEncoder) {
                                    Field field = ReflectionUtils.findField(encoder.getClass(), "outputStream");
                                    // The return ends the whole listener, so later appenders are
                                    // not handled, the timer is not scheduled and flag stays true.
                                    if (field == null) {
                                        // Here logger is the Logback logger being scanned in the
                                        // loop, so the warning goes through it rather than the
                                        // class field.
                                        logger.warn("logback encoder have no field named 'outputStream'.");
                                        return;
                                    }
                                    field.setAccessible(true);
                                    OutputStream outputStream = (OutputStream) ReflectionUtils.getField(field, encoder);
                                    // Entries are keyed by appender name, so two file appenders
                                    // with the same name share one entry and the later stream
                                    // wins.
                                    String appenderName = fileAppender.getName();
                                    if (outputStream != null) {
                                        outputStreamMapping.put(appenderName, outputStream);
                                    }
                                    // The before-advice runs on every encoder call. When init is
                                    // called with a new stream, it replaces the map entry so the
                                    // timer flushes the current stream instead of a stale one.
                                    ProxyFactory proxyFactory = new ProxyFactory();
                                    proxyFactory.setTarget(encoder);
                                    proxyFactory.addAdvice(new MethodBeforeAdvice() {
                                        public void before(Method method, Object[] args, Object target) throws Throwable {
                                            // Only init carries a stream; its first argument is
                                            // taken as the OutputStream.
                                            if (method.getName() == "init") {
                                                OutputStream outputStream = (OutputStream) args[0];
                                                if (outputStream != null) {
                                                    outputStreamMapping.put(fileAppender.getName(), outputStream);
                                                }
                                            }
                                        }
                                    });
                                    Encoder newFileEncoder = (Encoder) proxyFactory.getProxy();
                                    // The appender now calls the encoder through the proxy; the
                                    // original encoder stays the proxy's target and does the
                                    // actual encoding.
                                    fileAppender.setEncoder(newFileEncoder);
                                }
                            }
                        }//end while
                    }//end for
                    // Timer.schedule with a period uses fixed-delay timing, so a slow flush pushes
                    // back the next run instead of stacking runs.
                    timer.schedule(timerTask, timeDelay, intevalPeriod);
                    flag = false;
                }
            }
        };
    }

    @Bean
    public ApplicationListener loggerLevelChangerApplicationListener() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            private boolean flag = true;
            // Logger name to level name. The initializer fills both entries with WARN to quiet
            // health-check and Spring Cloud logging.
            private Map<String, String> loggerNames = Maps.newHashMap();

            {
                loggerNames.put("org.springframework.boot.actuate.health", "WARN");
                loggerNames.put("org.springframework.cloud", "WARN");
            }

            @Override
            public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
                if (flag) {
                    for (java.util.Map.Entry<String, String> entry : loggerNames.entrySet()) {
                        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(entry.getKey());
                        // Level.toLevel turns the string into a Logback level and falls back to
                        // DEBUG for an unknown name; the cast assumes Logback is the backend.
                        logger.setLevel(Level.toLevel(entry.getValue()));
                    }
                    flag = false;
                }
            }
        };
    }

    @Bean
    public ApplicationListener asyncLoggerConfiguar() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            private boolean flag = true;

            // Caches one AsyncAppender per FileAppender, so a file appender attached to several
            // loggers gets a single shared wrapper and queue.
            private Map<FileAppender, AsyncAppender> syncAppender2asyncAppenderCachedMap = new HashMap<>();

            @Override
            public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
                if (flag) {
                    try {
                        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

                        List<ch.qos.logback.classic.Logger> loggers = loggerContext.getLoggerList();
                        for (ch.qos.logback.classic.Logger logger : loggers) {
                            switchLogAppend2Async(logger);
                        }
                        // Dropped after the single pass to release the references; flag keeps the
                        // cache from being used again.
                        syncAppender2asyncAppenderCachedMap = null;
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    // Cleared even after a failure, so a partial switch is not retried on the next
                    // refresh.
                    flag = false;
                }
            }

            // Replaces direct FileAppenders, including subclasses, on this one logger. Wrappers
            // are collected first so the appender list is not changed while it is being iterated.
            // An AsyncAppender is not a FileAppender, so existing async wrappers stay as they are.
            private void switchLogAppend2Async(ch.qos.logback.classic.Logger log) {
                Iterator<Appender<ILoggingEvent>> iter = log.iteratorForAppenders();
                List<Appender<ILoggingEvent>> asyncAppenders2Add = new ArrayList<>();
                List<Appender<ILoggingEvent>> appenders2Remove = new ArrayList<>();
                while (iter.hasNext()) {
                    Appender<ILoggingEvent> appender = iter.next();
                    if (appender instanceof FileAppender) {
                        AsyncAppender asyncAppender = getCachedAsyncAppender((FileAppender) appender);
                        asyncAppenders2Add.add(asyncAppender);
                        appenders2Remove.add(appender);

                    }
                }

                // The file appender is detached but not stopped, because the AsyncAppender's
                // worker still writes to it.
                for (Appender<ILoggingEvent> syncAppender : appenders2Remove) {
                    log.detachAppender(syncAppender);
                }

                for (Appender<ILoggingEvent> asyncAppender : asyncAppenders2Add) {
                    log.addAppender(asyncAppender);
                }
            }

            // A threshold of 0 keeps events of every level when the 512-slot queue fills;
            // appending then waits rather than dropping events.
            private AsyncAppender getCachedAsyncAppender(FileAppender fileAppender) {
                AsyncAppender asyncAppender = syncAppender2asyncAppenderCachedMap.get(fileAppender);
                if (asyncAppender == null) {
                    asyncAppender = new AsyncAppender();
                    asyncAppender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
                    asyncAppender.setDiscardingThreshold(0);
                    asyncAppender.setQueueSize(512);
                    boolean includeCallerData = false;
                    Encoder encoder = fileAppender.getEncoder();
                    if (encoder != null && encoder instanceof PatternLayoutEncoderBase) {
                        PatternLayoutEncoderBase pencoder = (PatternLayoutEncoderBase) encoder;
                        String pattern = pencoder.getPattern();
                        // Caller data must be captured on the logging thread, because the async
                        // worker cannot work it out later. It is turned on only when the pattern
                        // uses line, class, method, file or caller words. Example: "%d %C{1}:%L
                        // %msg" contains "%C", so it is set true.
                        if (pattern.contains("%L") || pattern.contains("%line") || pattern.contains("%C") || pattern.contains("%class")
                                || pattern.contains("%M") || pattern.contains("%method") || pattern.contains("%F") || pattern.contains("%file")
                                || pattern.contains("%caller")) {
                            includeCallerData = true;
                        }
                    }
                    asyncAppender.setIncludeCallerData(includeCallerData);
                    // Named from a fixed prefix plus the file appender's name, so each wrapper can
                    // be traced back to its target.
                    asyncAppender.setName("BelreZoAutoAsync_" + fileAppender.getName());
                    asyncAppender.addAppender(fileAppender);
                    // Started and cached before it is returned, so the caller attaches a running
                    // appender, and a second logger with the same file appender reuses this
                    // instance.
                    asyncAppender.start();
                    syncAppender2asyncAppenderCachedMap.put(fileAppender, asyncAppender);
                }
                return asyncAppender;
            }

        };
    }

    /**
     * Applies only when Spring Kafka is present; the patterns come from the bound
     * KafkaAppenderProperties.
     */
    @Configuration
    @ConditionalOnClass(KafkaTemplate.class)
    @EnableConfigurationProperties(KafkaAppenderProperties.class)
    public static class KafkaAppenderConfiguration {
        @Autowired
        private KafkaAppenderProperties kafkaAppenderProperties;
        @Autowired
        private KafkaTemplate kafkaTemplate;

        /**
         * Cleared in the finally block, so an empty config, a validation error or a success all
         * count as the one attempt.
         */
        private boolean flag = true;

        @EventListener(ContextRefreshedEvent.class)
        public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
            if (flag) {
                try {
                    if (kafkaAppenderProperties.getPatterns() == null || kafkaAppenderProperties.getPatterns().length == 0) {
                        return;
                    }
                    final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                    final Multimap<String, KafkaAppenderProperties.Pattern> multimap = ArrayListMultimap.create();
                    // Every pattern is checked before any appender is attached, so one blank
                    // logger name or topic throws, the catch logs it, and no Kafka appender is
                    // added at all.
                    for (KafkaAppenderProperties.Pattern pattern : kafkaAppenderProperties.getPatterns()) {
                        if (StringUtils.isBlank(pattern.getLoggerName())) {
                            throw new IllegalStateException("config `duiba.logback.appender.kafka[*].logger-name` must not be blank");
                        }
                        if (StringUtils.isBlank(pattern.getTopic())) {
                            throw new IllegalStateException("config `duiba.logback.appender.kafka[*].topic` must not be blank");
                        }
                        // Groups patterns by logger name, giving one KafkaAppender per distinct
                        // name. Example: {a,t1}, {a,t2}, {b,t3} gives an appender with two
                        // patterns on logger a and one with a single pattern on b.
                        multimap.put(pattern.getLoggerName(), pattern);
                    }
                    for (String loggerName : multimap.keySet()) {
                        Collection<KafkaAppenderProperties.Pattern> patterns = multimap.get(loggerName);
                        if (CollectionUtils.isEmpty(patterns)) {
                            continue;
                        }
                        // LoggerContext.getLogger creates the logger if it does not exist yet, so
                        // names that nothing has logged to yet still get the appender.
                        ch.qos.logback.classic.Logger logger = loggerContext.getLogger(loggerName);
                        KafkaAppender appender = new KafkaAppender<>(kafkaTemplate, patterns);
                        appender.setContext(loggerContext);
                        // Started before it is attached, so no event reaches an appender that is
                        // not started.
                        appender.start();
                        logger.addAppender(appender);
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                } finally {
                    flag = false;
                }
            }

        }
    }

    /**
     * A refresh turns cleanup in NonRefreshLogbackLoggingSystem off and a close turns it back on,
     * so cleanup is allowed only after a close with no later refresh.
     */
    @EventListener(value = {ContextRefreshedEvent.class, ContextClosedEvent.class})
    public void onEvent(ApplicationContextEvent e) {
        if (e instanceof ContextRefreshedEvent) {
            NonRefreshLogbackLoggingSystem.setCanCleanUp(false);
        } else if (e instanceof ContextClosedEvent) {
            NonRefreshLogbackLoggingSystem.setCanCleanUp(true);
        }
    }
}
