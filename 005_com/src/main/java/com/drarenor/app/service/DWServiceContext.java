package com.drarenor.app.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Context of the service call running on the current thread: the request's headers and the
 * caller's profile (e.g. tenantId), filled by the host that receives the request.
 */
public class DWServiceContext {

    private static final ThreadLocal<DWServiceContext> CONTEXT = ThreadLocal.withInitial(DWServiceContext::new);

    private final Map<String, Object> requestHeader = new HashMap<String, Object>();

    private final Map<String, Object> profile = new HashMap<String, Object>();

    public static DWServiceContext getContext() {
        return CONTEXT.get();
    }

    public Map<String, Object> getRequestHeader() {
        return requestHeader;
    }

    public Map<String, Object> getProfile() {
        return profile;
    }
}
