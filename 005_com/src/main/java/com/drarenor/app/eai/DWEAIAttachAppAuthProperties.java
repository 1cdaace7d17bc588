package com.drarenor.app.eai;

/**
 * EAI 掛載 APP 認證相關屬性: the app token attached to decentralised callbacks and the header
 * that carries it.
 */
public class DWEAIAttachAppAuthProperties {

    public static final String DEFAULT_HEADER_NAME = "digi-app-token";

    private String headerName = DEFAULT_HEADER_NAME;

    private String appToken;

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }
}
