/*
 * Delivers DapLogDto records in one of two ways: to a dedicated log4j logger that writes to a
 * rolling file and the console, or as a JSON POST sent from a bounded thread pool. Loading the
 * class runs a static block that tries to get a LoggerContext from DWLoggerContext through
 * reflection and then calls initLogger. initLogger reads its settings from system properties or
 * environment variables through DynamicDapLogLoggerInfo. The static fields dapLogLoggerInfo and
 * dapLogLogger are shared state: saveLog reads the logger-mode flag of the first to choose a path,
 * and saveLogToFile needs the second to be non-null. Appenders are built only once, but every
 * initLogger call replaces dapLogLoggerInfo.
 */
package com.drarenor.app.log.service;

import com.ctrip.framework.apollo.core.utils.StringUtils;
import com.drarenor.app.log.DapLogHttpClientFactory;
import com.drarenor.app.log.JsonUtil;
import com.drarenor.app.log.dto.DapLogDto;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.Duration;
import org.apache.logging.log4j.core.appender.rolling.action.IfFileName;
import org.apache.logging.log4j.core.appender.rolling.action.IfLastModified;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class DapLogService {
    private static Log log = LogFactory.getLog(DapLogService.class);

    /**
     * The pool has 10 core threads and grows past them only when the 200-slot queue is full, up to
     * 30 threads. With all 30 busy and 200 queued, the DiscardPolicy drops the next task without
     * any error or log. Extra threads end after 60 idle seconds.
     */
    private static ExecutorService executorService = new ThreadPoolExecutor(10, 30, 60, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(200), new ThreadPoolExecutor.DiscardPolicy());
    /**
     * One client is shared by every posting task in the pool.
     */
    private static CloseableHttpClient httpClient = DapLogHttpClientFactory.createHttpClient();

    /**
     * Stays null unless initLogger finishes in logger mode; while null, saveLogToFile only logs a
     * warning.
     */
    private static org.apache.logging.log4j.core.Logger dapLogLogger;
    private static DynamicDapLogLoggerInfo dapLogLoggerInfo;

    static {
        // 若可載入 DWLoggerContext，則取用其 LoggerContext
        LoggerContext loggerContext = null;
        // If the class or its getContext method cannot be found or called, the error is logged and
        // loggerContext stays null, so initLogger falls back to the default context.
        try {
            ClassLoader classLoader = DapLogService.class.getClassLoader();
            // getClassLoader returns null for classes loaded by the bootstrap loader, and then the
            // lookup is skipped.
            if (classLoader != null) {
                Class<?> dwLoggerContextClazz = classLoader.loadClass("com.drarenor.app.log.DWLoggerContext");
                Method targetMethod = dwLoggerContextClazz.getDeclaredMethod("getContext");
                // The null target means getContext is invoked as a static method.
                loggerContext = (LoggerContext) targetMethod.invoke(null);
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            log.error("DapLogService get target logger failed!", e);
        }
        // Runs whether or not the reflective lookup succeeded.
        initLogger(loggerContext);
    }

    /**
     * 判断是否设置了loggerMode, 以及初始化dap service log
     */
    public static void initLogger(LoggerContext targetLoggerContext) {
        // Any exception below is caught at the end and logged, which leaves dapLogLogger null.
        try {
            DynamicDapLogLoggerInfo dynamicDapLogLoggerInfo = DynamicDapLogLoggerInfo.createFilePathInfo();
            // Assigned before either early return, so saveLog sees the latest mode even when no
            // logger is built.
            dapLogLoggerInfo = dynamicDapLogLoggerInfo;
            // When logger mode is off, no appenders are created and saveLog posts over HTTP
            // instead.
            if (!dapLogLoggerInfo.isLoggerMode) return;

            if (dapLogLogger != null) {
                log.warn("DapLogService.dapLogLogger is not null, you can not initialize logger twice!");
                return;
            }
            if(targetLoggerContext == null) {
                log.warn("DapLogService.initLogger(null), will use LoggerContext.getContext(false) return Context instead.");
                targetLoggerContext = LoggerContext.getContext(false);
            } else {
                log.info("DapLogService.initLogger ready to init Target LoggerContext...");
            }

            // The appenders and logger config below are added to this configuration, so they take
            // effect only in the chosen context.
            Configuration currentConfiguration = targetLoggerContext.getConfiguration();

            // 设置日志显示格式
            Layout espLogLayout = PatternLayout.newBuilder()
                    .withConfiguration(currentConfiguration)
                    .withPattern("%msg%n")
                    .withCharset(Charset.forName("UTF-8"))
                    .build();

            String logFileId = String.format("platform/log/esplog/", UUID.randomUUID().toString());

            //RollingFileAppender
            TriggeringPolicy timeBasedTriggeringPolicy = TimeBasedTriggeringPolicy.newBuilder().build();

            // Parses the configured size string, by default "10MB".
            TriggeringPolicy sizeBasedTriggeringPolicy = SizeBasedTriggeringPolicy
                    .createPolicy(dynamicDapLogLoggerInfo.sizeBasedTriggeringPolicySize);

            // Rolls the file when either policy fires: the time policy follows the day-level date
            // in the file pattern, and the size policy fires when the file reaches the size limit.
            CompositeTriggeringPolicy compositeTriggeringPolicy = CompositeTriggeringPolicy.createPolicy(
                    timeBasedTriggeringPolicy,
                    sizeBasedTriggeringPolicy);

            // Glob on the file name, by default "esp*.log".
            PathCondition fileNameCondition = IfFileName.createNameCondition(
                    dynamicDapLogLoggerInfo.deleteActionNameCondition, null);
            // Parses an age such as the default "7d", which is seven days; a file is deleted only
            // when it matches both the name and the age condition.
            PathCondition lastModifiedCondition = IfLastModified.createAgeCondition(
                    Duration.parse(dynamicDapLogLoggerInfo.deleteActionLastModifiedAge),
                    null);

            // Arguments in order: base path, follow links, a max depth of 1 so only files directly
            // in the base folder are visited, test mode off, no sorter, the conditions, and no
            // script.
            Action deleteAction = DeleteAction.createDeleteAction(
                    dynamicDapLogLoggerInfo.deleteActionBasePath,
                    true,
                    1,
                    false,
                    null,
                    new PathCondition[]{fileNameCondition, lastModifiedCondition},
                    null,
                    currentConfiguration);

            // The delete action runs as part of each rollover.
            RolloverStrategy rolloverStrategy = DefaultRolloverStrategy.newBuilder()
                    .withConfig(currentConfiguration)
                    .withCustomActions(new Action[]{deleteAction})
                    .build();

            // With default settings and HOSTNAME=web1, it writes to
            // platform/log/esplog/esp_web1.log, and rolled files are named like
            // esp_web1-<day>.1.log.
            final RollingFileAppender espLogRollingFileAppender = RollingFileAppender.newBuilder()
                    .setName("espLogRollingFileAppender")
                    .setConfiguration(currentConfiguration)
                    .withFileName(dynamicDapLogLoggerInfo.logFileName)
                    .withFilePattern(dynamicDapLogLoggerInfo.rollingFilePattern)
                    .withPolicy(compositeTriggeringPolicy)
                    .withStrategy(rolloverStrategy)
                    .setLayout(espLogLayout)
                    .build();

            // Threshold by Filter log4j 2
            espLogRollingFileAppender.addFilter(ThresholdFilter.createFilter(
                    Level.FATAL,
                    Filter.Result.ACCEPT,
                    Filter.Result.NEUTRAL));
            espLogRollingFileAppender.addFilter(ThresholdFilter.createFilter(
                    Level.ERROR,
                    Filter.Result.ACCEPT,
                    Filter.Result.NEUTRAL));
            espLogRollingFileAppender.addFilter(ThresholdFilter.createFilter(
                    Level.WARN,
                    Filter.Result.ACCEPT,
                    Filter.Result.NEUTRAL));
            espLogRollingFileAppender.addFilter(ThresholdFilter.createFilter(
                    Level.INFO,
                    Filter.Result.ACCEPT,
                    Filter.Result.NEUTRAL));
            // Each filter accepts events at or above its level and passes the rest on as NEUTRAL.
            // Only this last filter denies, so TRACE events are dropped and DEBUG and above are
            // accepted.
            espLogRollingFileAppender.addFilter(ThresholdFilter.createFilter(
                    Level.DEBUG,
                    Filter.Result.ACCEPT,
                    Filter.Result.DENY));

            // An appender has to be started before it handles events.
            espLogRollingFileAppender.start();

            //ConsoleAppender
            final Appender espLogConsoleAppender = ConsoleAppender.newBuilder()
                    .setName("espLogConsoleAppender")
                    .setConfiguration(currentConfiguration)
                    .setLayout(espLogLayout)
                    .build();
            espLogConsoleAppender.start();

            // Registering the appenders by name adds them to the configuration.
            currentConfiguration.addAppender(espLogConsoleAppender);
            currentConfiguration.addAppender(espLogRollingFileAppender);

            AppenderRef consoleAppenderRef = AppenderRef.createAppenderRef(
                    "espLogConsoleAppender",
                    Level.INFO,
                    null);
            AppenderRef rollingFileAppenderRef = AppenderRef.createAppenderRef(
                    "espLogConsoleAppender",
                    Level.INFO,
                    null);
            AppenderRef[] appenderRefs = new AppenderRef[]{consoleAppenderRef, rollingFileAppenderRef};
            // Arguments in order: additivity false, so events do not also reach parent loggers;
            // level INFO; includeLocation "true"; the appender refs; no properties; the
            // configuration; and no filter.
            LoggerConfig espLogLoggerConfig = LoggerConfig.createLogger(
                    false,
                    Level.INFO,
                    dynamicDapLogLoggerInfo.loggerName,
                    "true",
                    appenderRefs,
                    null,
                    currentConfiguration,
                    null);
            // These calls attach the started appender instances directly, each taking INFO and
            // above from this logger.
            espLogLoggerConfig.addAppender(espLogConsoleAppender, Level.INFO, null);
            espLogLoggerConfig.addAppender(espLogRollingFileAppender, Level.INFO, null);
            currentConfiguration.addLogger(dynamicDapLogLoggerInfo.loggerName, espLogLoggerConfig);
            // updateLoggers makes existing Logger instances pick up the new logger config.
            targetLoggerContext.updateLoggers();

            dapLogLogger = targetLoggerContext.getLogger(dynamicDapLogLoggerInfo.loggerName);

        } catch (Exception e) {
            log.error("DapLogService.initLogger failed!", e);
        }
    }

    /**
     * Wraps the single record in an array so the JSON has the same one-element array shape as the
     * HTTP body. The record is written synchronously on the caller's thread.
     */
    protected static void saveLogToFile(DapLogDto dapLogDto) {
        DapLogDto[] logArray = new DapLogDto[]{dapLogDto};
        String logContent = JsonUtil.toString(logArray);
        if (dapLogLogger == null) {
            log.warn("DapLogService.dapLogLogger is null, maybe you forgot to call EspSdkInitialize.initConfig method first?");
        } else {
            // Level constants are single shared instances, so a reference comparison detects any
            // level other than INFO that was set elsewhere.
            if (dapLogLogger.getLevel() != Level.INFO) {
                log.warn(String.format("esp-sdk dapLogLogger log level=%s is not correct! force switch to info level", dapLogLogger.getLevel()));
                dapLogLogger.setLevel(Level.INFO);
            }
            // The "%msg%n" layout makes each file line just the JSON text.
            dapLogLogger.info(logContent);
        }
    }

    public static void saveLog(DapLogDto dapLogDto) {
        // The ptxid is read here on the caller's thread because ThreadContext is per thread, and
        // the pool thread that later serializes the record has its own context.
        String ptxId = ThreadContext.get("PtxId");
        dapLogDto.setPtxid(ptxId);
        // The ptxid has already been set at this point; a record with a blank URL is then dropped
        // in both modes.
        if (StringUtils.isBlank(dapLogDto.getLogUrl())) {
            return;
        }
        // dapLogLoggerInfo is null only if createFilePathInfo threw during initialization, and
        // then records go over HTTP.
        if (dapLogLoggerInfo != null && dapLogLoggerInfo.isLoggerMode) {
            log.info("start to log Dap log to log4j logger..." + dapLogDto);
            saveLogToFile(dapLogDto);
            log.info("log Dap log completed.");
        } else {
            // The returned Future is ignored, and failures inside the task are caught and logged
            // there. Serialization happens when the task runs, so changes the caller makes to the
            // record after this call may appear in the sent JSON.
            executorService.submit(() -> {
                DapLogDto[] logArray = new DapLogDto[]{dapLogDto};
                HttpPost httpPost = new HttpPost(dapLogDto.getLogUrl());

                StringEntity stringEntity = new StringEntity(JsonUtil.toString(logArray), ContentType.APPLICATION_JSON);
                httpPost.setEntity(stringEntity);
                try {
                    CloseableHttpResponse response = httpClient.execute(httpPost);
                    // Reads the body to the end, which consumes the response entity.
                    String res = EntityUtils.toString(response.getEntity(), "UTF-8");
                } catch (Exception e) {
                    log.error("send log error {}", e);
                }
            });
        }
    }

    /**
     * A non-empty system property wins. Otherwise the environment variable is returned, which may
     * be null, so -DHOSTNAME="" falls through to the environment.
     */
    public static String getSystemOrEnvProperty(String key) {
        String systemValue = System.getProperty(key);
        if (systemValue != null && !systemValue.isEmpty()) {
            return systemValue;
        }
        return System.getenv(key);
    }

    /**
     * Holds the settings for logger mode; each customizable key is read as a system property first
     * and then as an environment variable.
     */
    public static class DynamicDapLogLoggerInfo {
        public static final String KEY_CREATE_LOGGER_ENABLED = "espDapLogCreateLoggerEnabled";
        public static final String KEY_IS_LOGGER_MODE = "espDapLogIsLoggerMode";
        public static final String KEY_FILE_PATH = "espDapLogFilePath";
        public static final String KEY_FILE_NAME_WITHOUT_EXTENSION = "espDapLogFileNameWithoutExtension";
        public static final String KEY_FILE_EXTENSION = "espDapLogFileExtension";
        public static final String KEY_SIZE_BASED_TRIGGERING_POLICY_SIZE = "espDapLogSizeBasedTriggeringPolicySize";
        public static final String KEY_SIZE_DELETE_ACTION_LAST_MODIFIED_AGE = "espDapLogDeleteActionLastModifiedAge";

        private boolean createLoggerEnabled = true;
        /**
         * The default of false selects HTTP delivery in saveLog.
         */
        private boolean isLoggerMode = false;
        private String loggerName = "dweaiEspDapLogLogger";
        private String logFilePath = "platform/log/esplog/";
        private String logFileNameWithoutExtension = "esp";
        private String logFileExtension = "log";
        private String logFileName;
        private String rollingFilePattern;
        private String deleteActionBasePath;
        private String deleteActionNameCondition;
        private String deleteActionLastModifiedAge = "7d";
        private String sizeBasedTriggeringPolicySize = "10MB";

        /**
         * Boolean.parseBoolean gives true only for "true" in any case, so a value such as "yes"
         * turns logger mode off. The logger name has no override key.
         */
        private void initLogPathBaseInfo() {
            initCustomizableFieldValue(KEY_IS_LOGGER_MODE,
                    "Is Logger Mode",
                    customValue -> isLoggerMode = Boolean.parseBoolean(customValue));
            initCustomizableFieldValue(KEY_CREATE_LOGGER_ENABLED,
                    "Enable Create Logger",
                    customValue -> createLoggerEnabled = Boolean.parseBoolean(customValue));
            initCustomizableFieldValue(KEY_SIZE_DELETE_ACTION_LAST_MODIFIED_AGE,
                    "Delete action last modified age",
                    customValue -> deleteActionLastModifiedAge = customValue);
            initCustomizableFieldValue(KEY_FILE_PATH,
                    "File Path",
                    customValue -> logFilePath = customValue);
            initCustomizableFieldValue(KEY_FILE_NAME_WITHOUT_EXTENSION,
                    "File Name without extension",
                    customValue -> logFileNameWithoutExtension = customValue);
            initCustomizableFieldValue(KEY_FILE_EXTENSION,
                    "File extension",
                    customValue -> logFileExtension = customValue);
        }

        /**
         * Worked example with defaults, HOSTNAME unset and COMPUTERNAME=PC1: logFileName is
         * platform/log/esplog/esp_PC1.log, rollingFilePattern is
         * platform/log/esplog/esp_PC1-%d{yyyy-MM-dd}.%i.log, and the delete glob is esp*.log.
         */
        public static DynamicDapLogLoggerInfo createFilePathInfo() {
            DynamicDapLogLoggerInfo pathInfo = new DynamicDapLogLoggerInfo();
            pathInfo.initLogPathBaseInfo();
            // HOSTNAME is usually set on Unix-like systems and COMPUTERNAME on Windows; if neither
            // is set, no host suffix is added.
            String hostName = getSystemOrEnvProperty("HOSTNAME");
            if (hostName == null || hostName.isEmpty()) {
                hostName = getSystemOrEnvProperty("COMPUTERNAME");
            }
            log.info("> Host name = " + hostName);
            String actualLogFileNameWithoutExtension = pathInfo.logFileNameWithoutExtension;
            if (hostName != null && !hostName.isEmpty()) {
                actualLogFileNameWithoutExtension = String.format("%s_%s", actualLogFileNameWithoutExtension, hostName);
            }
            // The path is joined with no separator, so a custom path must end with one: "logs"
            // plus "esp" gives "logsesp".
            actualLogFileNameWithoutExtension = pathInfo.logFilePath + actualLogFileNameWithoutExtension;
            pathInfo.logFileName = actualLogFileNameWithoutExtension + "." + pathInfo.logFileExtension;
            pathInfo.rollingFilePattern = actualLogFileNameWithoutExtension + "-%d{yyyy-MM-dd}" + ".%i" + "." + pathInfo.logFileExtension;

            pathInfo.deleteActionBasePath = pathInfo.logFilePath;
            // The glob uses the base name without the host suffix, so it also matches files from
            // other hosts that write to the same directory.
            pathInfo.deleteActionNameCondition = pathInfo.logFileNameWithoutExtension + "*" + "." + pathInfo.logFileExtension;

            // The size setting does not depend on the derived paths, so reading it after them
            // changes nothing.
            initCustomizableFieldValue(KEY_SIZE_BASED_TRIGGERING_POLICY_SIZE,
                    "Size based triggering policy size",
                    customValue -> pathInfo.sizeBasedTriggeringPolicySize = customValue);

            logFieldValue(pathInfo.createLoggerEnabled,
                    "createLoggerEnabled");
            logFieldValue(pathInfo.isLoggerMode,
                    "isLoggerMode");
            logFieldValue(pathInfo.loggerName,
                    "loggerName");
            logFieldValue(pathInfo.logFilePath,
                    "logFilePath");
            logFieldValue(pathInfo.logFileNameWithoutExtension,
                    "logFileNameWithoutExtension");
            logFieldValue(pathInfo.logFileExtension,
                    "logFileExtension");
            logFieldValue(pathInfo.logFileName,
                    "logFileName");
            logFieldValue(pathInfo.rollingFilePattern,
                    "rollingFilePattern");
            logFieldValue(pathInfo.deleteActionBasePath,
                    "deleteActionBasePath");
            logFieldValue(pathInfo.deleteActionNameCondition,
                    "deleteActionNameCondition");
            logFieldValue(pathInfo.deleteActionLastModifiedAge,
                    "deleteActionLastModifiedAge");
            logFieldValue(pathInfo.sizeBasedTriggeringPolicySize,
                    "sizeBasedTriggeringPolicySize");
            return pathInfo;
        }

        /**
         * An empty value counts as unset, so the field keeps its default.
         */
        private static void initCustomizableFieldValue(String propertyKey, String description,
                                                       Consumer<String> customValueConsumer) {
            String customValue = getSystemOrEnvProperty(propertyKey);
            if (customValue != null && !customValue.isEmpty()) {
                customValueConsumer.accept(customValue);
                log.info(String.format("Found custom ESP Dap Log - %s, variable %s = %s",
                        description,
                        propertyKey,
                        customValue));
            }
        }

        private static void logFieldValue(Object value, String description) {
            log.info(String.format("> ESP Dap Log Logger - %s = %s", description, value));
        }
    }
}
