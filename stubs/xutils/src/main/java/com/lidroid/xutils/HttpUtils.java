// Stand-in for xUtils 2 HttpUtils: sends a request on a worker thread with HttpURLConnection and
// answers the callback on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtils {
    private static final int TIMEOUT_MS = 15000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressWarnings("unchecked")
    public <T> void send(HttpRequest.HttpMethod method, String url, RequestParams params,
            RequestCallBack<T> callBack) {
        // Only onSuccess or onFailure is called, once, on the main thread; xUtils also calls
        // onStart and onLoading and returns an HttpHandler that can cancel the request, so nothing
        // here reports progress or can be stopped.
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setRequestMethod(method.name());
                if (params != null) {
                    for (Map.Entry<String, String> h : params.getHeaders().entrySet()) {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                    if (params.getBodyEntity() != null) {
                        conn.setDoOutput(true);
                        try (OutputStream out = conn.getOutputStream()) {
                            params.getBodyEntity().writeTo(out);
                        }
                    }
                }
                int status = conn.getResponseCode();
                InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                String body = in == null ? "" : read(in);
                conn.disconnect();
                if (status >= 200 && status < 300) {
                    mainHandler.post(() -> callBack.onSuccess(new ResponseInfo<>((T) body, status)));
                } else {
                    mainHandler.post(() -> callBack.onFailure(new HttpException(status, body), body));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callBack.onFailure(new HttpException(e), e.toString()));
            }
        }, "xutils-http").start();
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        in.close();
        return buf.toString(StandardCharsets.UTF_8.name());
    }
}
