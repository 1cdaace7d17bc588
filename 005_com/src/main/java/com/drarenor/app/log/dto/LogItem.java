/*
 * Holds one entry of a DAP log record through setters alone: status code, platform time, display
 * priority, URL, headers, data key and body. Gson would write each field under its own snake_case
 * name.
 */
package com.drarenor.app.log.dto;

import java.util.Map;

/**
 * One entry of a DAP log record; body holds gzip+Base64 text.
 */
public class LogItem {

    private String state_code;
    private String platform_time;
    private String log_display_priority;
    private String url;
    /**
     * The setter keeps the caller's map itself, not a copy, so later changes to that map show in
     * this entry.
     */
    private Map<String, String> headers;
    private String data_key;
    /**
     * Stored exactly as given; this class does no compressing or encoding of its own.
     */
    private String body;

    public void setState_code(String state_code) {
        this.state_code = state_code;
    }

    public void setPlatform_time(String platform_time) {
        this.platform_time = platform_time;
    }

    public void setLog_display_priority(String log_display_priority) {
        this.log_display_priority = log_display_priority;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setData_key(String data_key) {
        this.data_key = data_key;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
