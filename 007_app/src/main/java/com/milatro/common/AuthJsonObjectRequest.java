/*
 * A Volley JSON object request that sends the token given at construction in an X-MILATRO-AUTH
 * header, while the method, URL, body and listeners pass straight to the parent request.
 */
package com.milatro.common;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthJsonObjectRequest extends JsonObjectRequest {

    public final String token;

    public AuthJsonObjectRequest(int method, String url, JSONObject params, Response.Listener listener,
                                 Response.ErrorListener errorListener, String token) {
        super(method, url, params, listener, errorListener);
        this.token = token;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A fresh map is built on every call, so this auth header is the only header the request
        // reports.
        Map<String, String> params = new HashMap<>();
        params.put("X-MILATRO-AUTH", this.token);

        return params;
    }
}
