/*
 * Wraps Apache HttpClient for form POSTs. The constructor fixes the proxy and timeouts into one
 * RequestConfig. Each post builds a new client, sends the form, and reads the whole answer into
 * memory before closing both the client and the response.
 */
package org.mule.modules.salesforce;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Posts forms over HTTP through the configured proxy and with the configured timeouts (in
 * milliseconds; null keeps the client's default).
 */
public class HttpClientService {
    private final HttpHost proxy;
    private final String proxyUser;
    private final String proxyPass;
    private final RequestConfig requestConfig;

    public HttpClientService(String proxyHost, Integer proxyPort, String proxyUser, String proxyPass, Integer connectTimeout, Integer readTimeout) {
        // A proxy is used only when both host and port are given; otherwise it stays null, which
        // means a direct connection.
        this.proxy = proxyHost != null && proxyPort != null ? new HttpHost(proxyHost, proxyPort) : null;
        this.proxyUser = proxyUser;
        this.proxyPass = proxyPass;
        this.requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeout != null ? connectTimeout : -1)
                .setSocketTimeout(readTimeout != null ? readTimeout : -1)
                .setProxy(proxy)
                .build();
    }

    /**
     * Sends the parameters URL-encoded and returns the whole response body, whatever its status.
     */
    public InputStream post(String url, Map<String, String> parameters) throws IOException {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        // Form fields follow the map's iteration order.
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            form.add(new BasicNameValuePair(parameter.getKey(), parameter.getValue()));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
        // The body is copied into a byte array because the try block closes the response and
        // client on return. The status code is never checked, so an error page is returned like
        // any other answer.
        try (CloseableHttpClient client = buildClient(); CloseableHttpResponse response = client.execute(post)) {
            return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
        }
    }

    private CloseableHttpClient buildClient() {
        HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig);
        // Credentials are set only when there is a proxy and a user, and the AuthScope limits them
        // to that proxy's host and port; a null password is passed on as it is.
        if (proxy != null && proxyUser != null) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(proxyUser, proxyPass));
            builder.setDefaultCredentialsProvider(credentials);
        }
        return builder.build();
    }
}
