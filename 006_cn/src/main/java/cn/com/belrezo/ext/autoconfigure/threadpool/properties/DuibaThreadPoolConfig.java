package cn.com.belrezo.ext.autoconfigure.threadpool.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Thread pools, prefix {@code duiba.threadpool}: the business pool {@code executorService}
 * ({@code duiba.threadpool.enabled=true}) and the scheduled pool
 * ({@code duiba.threadpool.scheduled.enabled=true}).
 */
@ConfigurationProperties(prefix = "duiba.threadpool")
public class DuibaThreadPoolConfig extends ThreadPoolProperties {

    private ScheduledThreadPoolProperties scheduled = new ScheduledThreadPoolProperties();

    public ScheduledThreadPoolProperties getScheduled() {
        return scheduled;
    }

    public void setScheduled(ScheduledThreadPoolProperties scheduled) {
        this.scheduled = scheduled;
    }
}
