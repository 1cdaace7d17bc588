// Stand-in for the log management center (LMC) client: POSTs each event as JSON to <url>/saveEventLog.
package com.drarenor.dap.middleware.lmc;

import com.drarenor.dap.middleware.lmc.request.SaveEventLog;
import com.drarenor.dap.middleware.lmc.util.JsonUtils;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class LMCClient {

    private final String url;
    private final String sys;
    private final String appToken;
    private final String appSecret;

    public LMCClient(String url, String sys, String appToken, String appSecret) {
        this.url = url;
        this.sys = sys;
        this.appToken = appToken;
        this.appSecret = appSecret;
    }

    public void saveEventLog(SaveEventLog saveEventLog) throws IOException {
        if (url == null || url.isEmpty()) {
            throw new IllegalStateException("LMC url is not set");
        }
        HttpPost post = new HttpPost(url.replaceAll("/+$", "") + "/saveEventLog");
        post.addHeader("sys", sys);
        if (appToken != null) {
            post.addHeader("app-token", appToken);
        }
        if (appSecret != null) {
            post.addHeader("app-secret", appSecret);
        }
        post.setEntity(new StringEntity(JsonUtils.toJson(saveEventLog), ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(response.getEntity());
            if (status != 200) {
                throw new IOException("LMC answered " + status + ": " + body);
            }
        }
    }
}
