package cn.com.belrezo.ext.autoconfigure.core;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Server settings, prefix {@code duiba.server}. In internal mode (a service only called by other
 * services) requests waiting too long for an HTTP worker fail fast.
 */
@ConfigurationProperties(prefix = "duiba.server")
public class DuibaServerProperties {

    private boolean internalMode = false;

    public boolean isInternalMode() {
        return internalMode;
    }

    public void setInternalMode(boolean internalMode) {
        this.internalMode = internalMode;
    }
}
