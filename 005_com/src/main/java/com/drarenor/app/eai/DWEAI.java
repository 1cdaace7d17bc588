package com.drarenor.app.eai;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpPost;

/**
 * EAI entry points used by the callback code.
 */
public class DWEAI {

    /**
     * 在去中心化的 Callback 上掛載 APP 認證資訊: sends the configured app token under its header;
     * nothing is added while no token is set.
     */
    public static void attachCallbackAppAuthInfo(HttpPost httpPost) {
        DWEAIAttachAppAuthProperties authProperties = DWEAIProperties.getProperties().getAttachAppAuthProperties();
        if (StringUtils.isNotBlank(authProperties.getAppToken())) {
            httpPost.setHeader(authProperties.getHeaderName(), authProperties.getAppToken());
        }
    }
}
