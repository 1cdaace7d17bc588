// Stand-in for the log management center (LMC) client's event-log request.
package com.drarenor.dap.middleware.lmc.request;

import java.util.Map;

public class SaveEventLog {

    private String eventId;
    private String eventName;
    private int eventType;
    private String tenantId;
    private int status;
    private Map<String, Object> content;

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }
}
