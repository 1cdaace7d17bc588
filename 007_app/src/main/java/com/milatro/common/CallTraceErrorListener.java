/*
 * Volley error listener that does nothing when a call trace upload fails.
 */
package com.milatro.common;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CallTraceErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error) {

    }
}
