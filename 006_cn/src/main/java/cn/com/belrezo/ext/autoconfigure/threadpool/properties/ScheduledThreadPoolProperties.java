/*
 * Scheduled-pool settings with the generic pool fields and a fixed bean name.
 */
package cn.com.belrezo.ext.autoconfigure.threadpool.properties;

/**
 * ScheduledThreadPool配置
 */
public class ScheduledThreadPoolProperties extends ThreadPoolProperties {

    public static final String DEFAULT_BEAN_NAME = "scheduledExecutorService";

}
