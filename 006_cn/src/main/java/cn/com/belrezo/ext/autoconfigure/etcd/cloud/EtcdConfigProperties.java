package cn.com.belrezo.ext.autoconfigure.etcd.cloud;

import java.util.concurrent.TimeUnit;

/**
 * Where the etcd configuration lives ({@code /<prefix>/application}, {@code /<prefix>/<app>})
 * and how long to wait for it.
 */
public class EtcdConfigProperties {

    private String prefix = "config";
    private int timeout = 1;
    private TimeUnit timeoutUnit = TimeUnit.SECONDS;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public TimeUnit getTimeoutUnit() {
        return timeoutUnit;
    }

    public void setTimeoutUnit(TimeUnit timeoutUnit) {
        this.timeoutUnit = timeoutUnit;
    }
}
