/*
 * Holds one DAP log record and is serialized by DapLogService into a one-element JSON array: the
 * request, the service, the log items and the target URL, plus a ptxid that saveLog fills in from
 * the thread context.
 */
package com.drarenor.app.log.dto;

import java.util.Arrays;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DapLogDto implements Delayed {


    private long time;
    private String req_id;

    //由DapLogService设置
    private String ptxid;

    private DapRequest request;
    private DapService service;
    private LogItem[] logs;

    public String getReq_id() {
        return req_id;
    }

    public void setReq_id(String req_id) {
        this.req_id = req_id;
    }


    public String getPtxid() {
        return ptxid;
    }

    public void setPtxid(String ptxid) {
        this.ptxid = ptxid;
    }

    public DapRequest getRequest() {
        return request;
    }

    public void setRequest(DapRequest request) {
        this.request = request;
    }

    public DapService getService() {
        return service;
    }

    public void setService(DapService service) {
        this.service = service;
    }

    public LogItem[] getLogs() {
        return logs;
    }

    public void setLogs(LogItem[] logs) {
        this.logs = logs;
    }

    /**
     * Reports zero delay in every unit, so a delay queue would hand out each instance at once.
     */
    @Override
    public long getDelay(TimeUnit unit) {
        return 0;
    }

    @Override
    public int compareTo(Delayed o) {
        return 0;
    }

    /**
     * saveLog drops the whole record when this is blank, whichever delivery mode is active.
     */
    private String logUrl;

    public String getLogUrl() {
        return logUrl;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the log items themselves rather than the array reference; a null
        // array prints as null.
        return "DapLogDto{" +
                "time=" + time +
                ", req_id='" + req_id + '\'' +
                ", request=" + request +
                ", service=" + service +
                ", logs=" + Arrays.toString(logs) +
                '}';
    }
}
