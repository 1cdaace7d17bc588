package cn.com.belrezo.ext.autoconfigure.security;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Security manager settings, prefix {@code duiba.securitymanager}.
 */
@ConfigurationProperties(prefix = "duiba.securitymanager")
public class SecurityProperties {

    private boolean enable = true;

    /** Comma-separated commands that may be executed besides {@code id}. */
    private String whiteShellList;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getWhiteShellList() {
        return whiteShellList;
    }

    public void setWhiteShellList(String whiteShellList) {
        this.whiteShellList = whiteShellList;
    }
}
