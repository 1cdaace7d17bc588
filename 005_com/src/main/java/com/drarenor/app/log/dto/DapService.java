/*
 * Holds the called service's side of a DAP log record through setters alone: app name, version,
 * IP, ids, tenant and service name. Under Gson serialization each snake_case field name is its
 * JSON key.
 */
package com.drarenor.app.log.dto;

/**
 * The called service of a DAP log record.
 */
public class DapService {

    /**
     * Renaming a field renames its JSON key, so the names stay as the record expects them.
     */
    private String ap_name;
    private String version;
    private String ip;
    private String uid;
    private String id;
    private String tenant_id;
    private String service_name;

    public void setAp_name(String ap_name) {
        this.ap_name = ap_name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTenant_id(String tenant_id) {
        this.tenant_id = tenant_id;
    }

    public void setService_name(String service_name) {
        this.service_name = service_name;
    }
}
