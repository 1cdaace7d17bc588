package com.drarenor.app.eai;

import com.drarenor.app.common.DWApplicationConfigUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings of the EAI fuses' HTTP clients, read from the application config on every call.
 */
public class DWEAIFuseProperties {

    public static final String KEY_HTTP_CLIENT_CONNECTION_MAX_IDLE_TIME = "eaiHttpClientConnectionMaxIdleTime";

    public static final long DEFAULT_HTTP_CLIENT_CONNECTION_MAX_IDLE_TIME = 30000L;

    /**
     * 連線最長閒置時間 (ms); a missing or non-numeric value gives the default.
     */
    public static long getHttpClientConnectionMaxIdleTime() {
        String value = DWApplicationConfigUtils.getProperty(KEY_HTTP_CLIENT_CONNECTION_MAX_IDLE_TIME);
        return StringUtils.isNumeric(value) ? Long.parseLong(value) : DEFAULT_HTTP_CLIENT_CONNECTION_MAX_IDLE_TIME;
    }
}
