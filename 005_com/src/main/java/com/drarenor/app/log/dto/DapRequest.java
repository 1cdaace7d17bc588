/*
 * Holds the requesting application's side of a DAP log record through setters alone. With no
 * getters, the fields are reachable only by reflection; under Gson, as in JsonUtil, each field
 * name, underscores included, becomes its JSON key.
 */
package com.drarenor.app.log.dto;

/**
 * The calling application of a DAP log record.
 */
public class DapRequest {

    /**
     * Renaming any of these fields changes the key it is serialized under.
     */
    private String ap_name;
    private String version;
    private String id;
    private String uid;
    private String ap_user;
    private String timestamp;

    public void setAp_name(String ap_name) {
        this.ap_name = ap_name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setAp_user(String ap_user) {
        this.ap_user = ap_user;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
