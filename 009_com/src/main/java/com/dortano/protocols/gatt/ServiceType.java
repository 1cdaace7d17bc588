/*
 * Names the GATT service groups. Their codes select the target characteristic in
 * ProtocolManager.sendData.
 */
package com.dortano.protocols.gatt;

public enum ServiceType {

    /**
     * 血糖测量服务
     */
    GLUCOSE(0),

    /**
     * 设备信息服务
     */
    DEVICEINFOMARTION(1),

    /**
     * 自定义测量服务
     */
    TRIVIDIA_CUSTOM_SERVICE(2),

    ;

    private int code;

    ServiceType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

}
