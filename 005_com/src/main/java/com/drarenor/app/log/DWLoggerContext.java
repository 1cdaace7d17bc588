package com.drarenor.app.log;

import org.apache.logging.log4j.core.LoggerContext;

/**
 * The log4j2 context the application's loggers live in; DapLogService adds its DAP log logger
 * there.
 */
public class DWLoggerContext {

    public static LoggerContext getContext() {
        return LoggerContext.getContext(false);
    }
}
