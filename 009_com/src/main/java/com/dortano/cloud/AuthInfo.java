/*
 * Persistent record of one authentication, mapped by xUtils onto the BaseInfo table; AuthCallback
 * fills it in and hands it to SessionStore.
 */
package com.dortano.cloud;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "BaseInfo")
public class AuthInfo {
    @Column(column = "accessToken")
    private String accessToken;
    @Column(column = "sessionKey")
    private String sessionKey;
    @Column(column = "accessTokenExpire")
    private String accessTokenExpire;
    /**
     * The device MAC address is the primary key, so stored rows are keyed by device address.
     */
    @Id
    @Column(column = "macAddress")
    private String macAddress;
    /**
     * Holds the SN_MainHandler.isBleState() value at authentication time; this field and
     * macAddress have setters only, with no getters in this class.
     */
    @Column(column = "isBleDevice")
    private boolean bleDevice;

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setBleDevice(boolean bleDevice) {
        this.bleDevice = bleDevice;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getAccessTokenExpire() {
        return accessTokenExpire;
    }

    public void setAccessTokenExpire(String accessTokenExpire) {
        this.accessTokenExpire = accessTokenExpire;
    }
}
